/*
 * Queues protocol messages onto the JavaFX application thread. Once disable has been called, each
 * message skips its processing and only logs a warning, but every observer it returns is still
 * passed to broadcast.
 */
package norvivex.service;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractHost
{
	boolean disabled = false;
	
	protected void post(Runnable protocolMessage)
	{
		// Returns at once; the message runs later on the FX thread, in posting order.
		Platform.runLater(protocolMessage);
	}
	
	public void disable()
	{
		disabled = true;
	}
	
	public boolean isDisabled()
	{
		return disabled;
	}
	
	protected abstract class ProtocolMessage implements Runnable
	{
		@Override
		public final void run()
		{
			if(isDisabled())
			{
				Logger log = LoggerFactory.getLogger(AbstractHost.class.getName());
				log.warn("Ignoring message, Service is disconnected");
			}
			else
			{
				process();
			}
			
			for(NorvivexService.ServiceObserver observer : getObservers())
			{
				broadcast(observer);
			}
		}
		
		protected abstract void process();
		protected abstract Iterable<NorvivexService.ServiceObserver> getObservers();
		protected void broadcast(NorvivexService.ServiceObserver observer) {}
	}
}
