// Stand-in of the host platform: the time service that filter building is given.
package kd.bos.service;

public class TimeService {
}
