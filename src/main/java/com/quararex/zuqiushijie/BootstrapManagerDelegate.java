/*
 * Callback for when install and update are done; MainActivity implements it to hide the progress
 * bar and load the page.
 */
package com.quararex.zuqiushijie;

public interface BootstrapManagerDelegate {

    public void didUpdateFinished();
}
