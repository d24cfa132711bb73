package app.transfer;

/**
 * Marks a loader; it is handed to LoadCallback.onLoaded as the source of the list.
 */
public interface LoadResult<T> {
}
