/*
 * Declares an empty utility class that has no fields or methods.
 */
package kd.taxc.tccit.common.utils;

public class DeclareUtil {

}
