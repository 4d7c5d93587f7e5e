// Stand-in of the host platform: hears the results of basedata fuzzy searches.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent evt);
}
