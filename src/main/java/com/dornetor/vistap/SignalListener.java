package com.dornetor.vistap;

/**
 * Receives the signals that StandaloneFrame.signal passes through VistaRunner.handleSignal.
 */
public interface SignalListener
{
	public void onSignal(String signal);
}
