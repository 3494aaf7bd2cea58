/*
 * Converts a value of one type into a value of another.
 */
package app.scene;

/** 映射性质接口，将一个值映射成为另一个值 */
public interface Mapper<T, R> {
    R apply(T value);

}
