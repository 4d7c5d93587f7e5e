// Stand-in of the host platform: the user service that filter building is given.
package kd.bos.servicehelper.user;

public class UserService {
}
