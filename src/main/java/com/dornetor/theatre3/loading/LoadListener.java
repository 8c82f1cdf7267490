package com.dornetor.theatre3.loading;

/**
 * Implement this interface if you want to track progresses of
 * different loading operations.
 */
public interface LoadListener
{
    /**
     * Handle a loading progress notification.
     * @param progress progress tracker of loader which called listener.
     */
    public void onLoadProgress( ProgressTracker progress );
}
