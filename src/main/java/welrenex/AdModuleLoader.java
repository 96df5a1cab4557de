/*
 * Turns AdRequestParams into AdModule instances for the ModuleLoader machinery. The context is
 * asked for a module by source type id; when it returns null, a HighlanderAdModule is built
 * instead. Each module gets a ModuleCallback bound to this loader and its type, and shares the
 * loader's executor. isReady always answers true, so load is never held back.
 */
package welrenex;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdModuleLoader extends ModuleLoader {

	final AdEngineState engineState;
	private final ExecutorService executor;
	private final AdContext adContext;
	private static final Logger log = LoggerFactory.getLogger(AdModuleLoader.class);

	public AdModuleLoader(AdContext context, AdEngineState engineState, ExecutorService executor) {
		this.executor = executor;
		this.engineState = engineState;
		// context.registerModules() is called before the context is stored.
		context.registerModules();
		adContext = context;
	}

	/**
	 * Synchronized, so one loader builds only one module at a time. SecurityException and
	 * IllegalArgumentException are logged and wrapped in AdClientException carrying the type id;
	 * other unchecked exceptions pass through unwrapped.
	 */
	private synchronized AdModule loadModule(AdRequestParams type) throws AdClientException {
		AdModule ret = null;
		try {
			ModuleCallback callback = new ModuleCallback(this, type);

			log.debug("attempting load of module " + type.getSourceTypeId());
			ret = adContext.getModule(type.getSourceTypeId(), callback, executor);
			if (ret == null) {
				log.info("module doesn't exist for " + type.getSourceTypeId() + " using highlander");
				ret = new HighlanderAdModule(adContext, callback, executor);
			}

			if (ret == null) {
				throw new AdClientException("<AdModuleLoader><4>, Couldn't load admodule");
			}
		} catch (SecurityException e) {
			log.error("<AdModuleLoader><7>, SecurityException loading admodule:" + type.getSourceTypeId(), e);
			throw new AdClientException("<AdModuleLoader><8>, ERROR loading admodule:" + type.getSourceTypeId(), e);
		} catch (IllegalArgumentException e) {
			log.error("<AdModuleLoader><11>, IllegalArgumentException loading admodule:" + type.getSourceTypeId(), e);
			throw new AdClientException("<AdModuleLoader><12>, ERROR loading admodule:" + type.getSourceTypeId(), e);
		}

		return ret;
	}

	@Override
	public final Object load(Object object) throws AdClientException {
		return loadModule((AdRequestParams) object);
	}

	@Override
	public final boolean isReady(Object object) {
		return true;
	}
}
