package io.caldelia.Model;

/**
 * One action run with a result, e.g. a response body handed on by CallbackWithCommand.
 */
public interface Command<T> {
    void execute(T result);
}
