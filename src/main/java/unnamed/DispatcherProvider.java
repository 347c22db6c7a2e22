/*
 * Contract for a named, prioritised source of a main coroutine dispatcher.
 */
package unnamed;

import java.util.List;

import kotlinx.coroutines.MainCoroutineDispatcher;

public interface DispatcherProvider {
   MainCoroutineDispatcher createDispatcher(List allFactories);

   String getName();

   int getPriority();
}
