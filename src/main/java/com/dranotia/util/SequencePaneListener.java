package com.dranotia.util;

/**
 * The purpose of this listener is to provide event notification from the
 * sequence pane to anyone who is interested in when a step button
 * is selected.
 *
 */
public interface SequencePaneListener
{

    /**
     * Called before setButtonIndex for each selection.
     */
    public void setButtonState( boolean commit );

    public void setButtonIndex( int index );

}
