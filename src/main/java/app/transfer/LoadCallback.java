package app.transfer;

import java.util.List;

/**
 * Receives a loader's result on the main thread, with the loader that produced it.
 */
public interface LoadCallback<T> {
    void onLoaded(List<T> data, LoadResult<T> source);
}
