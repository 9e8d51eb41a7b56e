/*
 * Wraps a ComponentActivity as a zero-argument function that returns that activity's default view
 * model factory when invoked.
 */
package net.telvetra.client

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/** Supplies the activity's default view model factory. */
class ViewModelFactoryDefault(
  private val activity: ComponentActivity,
) :
  Function0<ViewModelProvider.Factory> {
  /**
   * The factory is read from the activity on each call rather than stored.
   */
  override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
