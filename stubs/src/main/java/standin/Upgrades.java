// Stand-in of the host platform: the upgrade runner. It calls an app's upgrade step around the
// app's SQL file as the host does: beforeExecuteSqlWithResult, then afterExecuteSqlWithResult,
// each with the version, iteration, database route key and SQL file name (the stand-in's: "1.0",
// "1", "taxc", "<step class>.sql"). The step's SQL runs on standin.Sql.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public final class Upgrades {
    public static final String VERSION = "1.0";
    public static final String ITERATION = "1";
    public static final String DB_KEY = "taxc";

    private Upgrades() {
    }

    /** Runs the step; returns the fields of each side's UpgradeResult. */
    public static Map<String, Object> run(String upgradeClass) {
        IUpgradeService step;
        try {
            step = (IUpgradeService) Class.forName(upgradeClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the upgrade step " + upgradeClass, e);
        }
        String sqlFile = upgradeClass.substring(upgradeClass.lastIndexOf('.') + 1) + ".sql";
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("before", fields(step.beforeExecuteSqlWithResult(VERSION, ITERATION, DB_KEY, sqlFile)));
        // Unlike the host, which runs the SQL file between the before and after calls, this stub
        // runs nothing there.
        out.put("after", fields(step.afterExecuteSqlWithResult(VERSION, ITERATION, DB_KEY, sqlFile)));
        return out;
    }

    private static Map<String, Object> fields(UpgradeResult result) {
        if (result == null) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", result.isSuccess());
        out.put("log", result.getLog());
        out.put("el", result.getEl());
        out.put("errorInfo", result.getErrorInfo());
        return out;
    }
}
