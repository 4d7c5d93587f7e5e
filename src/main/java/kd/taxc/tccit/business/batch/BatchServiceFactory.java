/*
 * Maps a tax category and a batch type to an IBatchHandler class name held in a static table, and
 * creates that class by name on each call.
 */
package kd.taxc.tccit.business.batch;

import com.google.common.collect.HashBasedTable;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class BatchServiceFactory {

    /**
     * The row key is the category and the column key is the batch type; only five pairs are
     * registered, and sjjt exists for qysdsjb alone.
     */
    private static HashBasedTable<String, String, String> table = HashBasedTable.create();
    static {
        table.put("qysdsjb", "sjjt", "kd.taxc.tccit.business.batch.impl.handler.AccrualHandlerService");
        table.put("qysdsjb", "draft", "kd.taxc.tccit.business.batch.impl.handler.YjDraftHandlerService");
        table.put("qysdsjb", "declare", "kd.taxc.tccit.business.batch.impl.handler.YjDeclareHandlerService");
        table.put("qysdsnb", "draft", "kd.taxc.tccit.business.batch.impl.handler.HjDraftHandlerService");
        table.put("qysdsnb", "declare", "kd.taxc.tccit.business.batch.impl.handler.HjDeclareHandlerService");
    }


    public static IBatchHandler createHandler(String category, String batchType) {
        String className = table.get(category, batchType);
        // Any other pair, such as qysdsnb with sjjt, has no cell and ends in a RuntimeException
        // carrying the localized message.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("对应的接口没有实现","BatchServiceFactory_0","taxc-tccit", new Object[0])));
        }
        // The named class must implement IBatchHandler, otherwise this cast fails at runtime.
        return (IBatchHandler)TypesContainer.createInstance(className);
    }


}
