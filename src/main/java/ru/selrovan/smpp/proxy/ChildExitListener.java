/*
 * Callback a worker thread uses to tell its owner it is ending.
 */
package ru.selrovan.smpp.proxy;

public interface ChildExitListener {

    public void childExiting(Object child );
}
