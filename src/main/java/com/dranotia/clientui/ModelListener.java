package com.dranotia.clientui;

/**
 * This interface must be implemented by any listeners to the Model.
 */

public interface ModelListener {
    /**
     *	Called when the model has started to shutdown.
     */
    void modelShutDown(Model model);
}
