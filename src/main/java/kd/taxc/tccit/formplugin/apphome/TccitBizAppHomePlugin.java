/*
 * Uses the platform's business-app home plugin as it is, adding no members.
 */
package kd.taxc.tccit.formplugin.apphome;

import kd.bos.portal.plugin.BizAppHomePlugin;

public class TccitBizAppHomePlugin extends BizAppHomePlugin {

}
