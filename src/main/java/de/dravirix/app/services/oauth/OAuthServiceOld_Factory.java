/*
 * Builds ready OAuthServiceOld objects for Dagger. The factory holds eight Providers. Each get
 * call first makes an empty instance through newInstance. It then pulls one value from every
 * Provider and hands it to the matching static setter of OAuthServiceOld_MembersInjector. No
 * constructor arguments are used, so the service is complete only after all eight assignments
 * inside get have run.
 */
package de.dravirix.app.services.oauth;

import android.content.Context;

import dagger.internal.Factory;

import de.dravirix.app.bus.RxBus;
import de.dravirix.app.l10n.L10NService;
import de.dravirix.app.services.ContextService;
import de.dravirix.app.services.StateService;
import de.dravirix.app.services.TimerService;
import de.dravirix.app.utils.NetworkUtils;

import javax.inject.Provider;

public final class OAuthServiceOld_Factory implements Factory<OAuthServiceOld> {
  private final Provider<Context> appContextProvider;

  private final Provider<ContextService> contextServiceProvider;

  private final Provider<StateService> stateServiceProvider;

  private final Provider<RxBus> busProvider;

  private final Provider<TimerService> timerServiceProvider;

  private final Provider<NetworkUtils> networkUtilsProvider;

  private final Provider<L10NService> l10NServiceProvider;

  /**
   * Supplies the language string; OAuthServiceOld_MembersInjector.injectAppLanguage carries the
   * appLanguage qualifier that ties this String to its binding.
   */
  private final Provider<String> appLanguageProvider;

  public OAuthServiceOld_Factory(
      Provider<Context> appContextProvider,
      Provider<ContextService> contextServiceProvider,
      Provider<StateService> stateServiceProvider,
      Provider<RxBus> busProvider,
      Provider<TimerService> timerServiceProvider,
      Provider<NetworkUtils> networkUtilsProvider,
      Provider<L10NService> l10NServiceProvider,
      Provider<String> appLanguageProvider) {
    this.appContextProvider = appContextProvider;
    this.contextServiceProvider = contextServiceProvider;
    this.stateServiceProvider = stateServiceProvider;
    this.busProvider = busProvider;
    this.timerServiceProvider = timerServiceProvider;
    this.networkUtilsProvider = networkUtilsProvider;
    this.l10NServiceProvider = l10NServiceProvider;
    this.appLanguageProvider = appLanguageProvider;
  }

  @Override
  public OAuthServiceOld get() {
    // newInstance leaves every dependency field unset and the calls below fill them, so returning
    // before they finish would hand out a half-built service.
    OAuthServiceOld instance = newInstance();
    // Whether each Provider.get yields a shared or a fresh object depends on how that dependency
    // is bound, but this factory caches nothing itself: two get calls always give two distinct
    // OAuthServiceOld objects.
    OAuthServiceOld_MembersInjector.injectAppContext(instance, appContextProvider.get());
    OAuthServiceOld_MembersInjector.injectContextService(instance, contextServiceProvider.get());
    OAuthServiceOld_MembersInjector.injectStateService(instance, stateServiceProvider.get());
    OAuthServiceOld_MembersInjector.injectBus(instance, busProvider.get());
    OAuthServiceOld_MembersInjector.injectTimerService(instance, timerServiceProvider.get());
    OAuthServiceOld_MembersInjector.injectNetworkUtils(instance, networkUtilsProvider.get());
    OAuthServiceOld_MembersInjector.injectL10NService(instance, l10NServiceProvider.get());
    OAuthServiceOld_MembersInjector.injectAppLanguage(instance, appLanguageProvider.get());
    return instance;
  }

  /**
   * The parameters arrive in a different order than the constructor takes them, and this method
   * reorders them. A swap at a call site fails to compile because every parameter has a different
   * type.
   */
  public static OAuthServiceOld_Factory create(
      Provider<RxBus> busProvider,
      Provider<String> appLanguageProvider,
      Provider<NetworkUtils> networkUtilsProvider,
      Provider<ContextService> contextServiceProvider,
      Provider<TimerService> timerServiceProvider,
      Provider<Context> appContextProvider,
      Provider<L10NService> l10NServiceProvider,
      Provider<StateService> stateServiceProvider) {
    return new OAuthServiceOld_Factory(appContextProvider, contextServiceProvider, stateServiceProvider, busProvider, timerServiceProvider, networkUtilsProvider, l10NServiceProvider, appLanguageProvider);
  }

  /**
   * Uses the no-argument constructor, so it fits wherever members are filled in separately, as get
   * does here or as injectMembers does on an existing object.
   */
  public static OAuthServiceOld newInstance() {
    return new OAuthServiceOld();
  }
}
