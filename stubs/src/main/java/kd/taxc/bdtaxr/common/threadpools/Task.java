// Replacement of the base tax module: work split into parts that the thread pool runs side by side.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

/** {@link #getValue()} splits the input into parts; {@link #executor} computes one part. */
public abstract class Task<T> {
    public abstract List<T> getValue();

    public abstract T executor(T part);
}
