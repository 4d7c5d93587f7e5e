// Stand-in of the host platform: the basedata ids found for the fields of an import row; a
// plug-in may narrow them.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs {
    private final Map<BasedataItem, List<Object>> searchResult;

    public QueryImportBasedataEventArgs(Map<BasedataItem, List<Object>> searchResult) {
        this.searchResult = searchResult;
    }

    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
