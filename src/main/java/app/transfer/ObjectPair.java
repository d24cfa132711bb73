/*
 * Holds two objects in final public fields, set once by the constructor.
 */
package app.transfer;

public class ObjectPair {
    public final Object first;
    public final Object second;

    public ObjectPair(Object first, Object second){
        this.first = first;
        this.second = second;
    }
}
