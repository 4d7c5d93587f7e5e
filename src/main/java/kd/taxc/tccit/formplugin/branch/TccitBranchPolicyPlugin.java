/*
 * Declares a class with no fields or methods.
 */
package kd.taxc.tccit.formplugin.branch;

public class TccitBranchPolicyPlugin {
}
