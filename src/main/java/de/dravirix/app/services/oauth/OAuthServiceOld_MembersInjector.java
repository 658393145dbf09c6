/*
 * Fills the dependency fields of an OAuthServiceOld that is already constructed. The instance
 * form, made by create and driven through injectMembers, pulls one value from each of its eight
 * Providers and assigns it. The static inject methods each do a single assignment.
 * OAuthServiceOld_Factory.get also calls them directly, so both paths write the same eight fields
 * in the same order.
 */
package de.dravirix.app.services.oauth;

import android.content.Context;

import dagger.MembersInjector;

import de.dravirix.app.bus.RxBus;
import de.dravirix.app.l10n.L10NService;
import de.dravirix.app.services.ContextService;
import de.dravirix.app.services.StateService;
import de.dravirix.app.services.TimerService;
import de.dravirix.app.utils.NetworkUtils;

import javax.inject.Named;
import javax.inject.Provider;

public final class OAuthServiceOld_MembersInjector implements MembersInjector<OAuthServiceOld> {
  private final Provider<Context> appContextProvider;

  private final Provider<ContextService> contextServiceProvider;

  private final Provider<StateService> stateServiceProvider;

  private final Provider<RxBus> busProvider;

  private final Provider<TimerService> timerServiceProvider;

  private final Provider<NetworkUtils> networkUtilsProvider;

  private final Provider<L10NService> l10NServiceProvider;

  /**
   * Supplies the language string; the binding it draws from is the one selected by the appLanguage
   * qualifier on injectAppLanguage.
   */
  private final Provider<String> appLanguageProvider;

  public OAuthServiceOld_MembersInjector(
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

  /**
   * Returns only the MembersInjector interface, so callers see just injectMembers. Unlike
   * OAuthServiceOld_Factory.create, the parameters follow the constructor order one to one.
   */
  public static MembersInjector<OAuthServiceOld> create(
      Provider<Context> appContextProvider,
      Provider<ContextService> contextServiceProvider,
      Provider<StateService> stateServiceProvider,
      Provider<RxBus> busProvider,
      Provider<TimerService> timerServiceProvider,
      Provider<NetworkUtils> networkUtilsProvider,
      Provider<L10NService> l10NServiceProvider,
      Provider<String> appLanguageProvider) {
    return new OAuthServiceOld_MembersInjector(appContextProvider, contextServiceProvider, stateServiceProvider, busProvider, timerServiceProvider, networkUtilsProvider, l10NServiceProvider, appLanguageProvider);
  }

  @Override
  public void injectMembers(OAuthServiceOld instance) {
    injectAppContext(instance, appContextProvider.get());
    injectContextService(instance, contextServiceProvider.get());
    injectStateService(instance, stateServiceProvider.get());
    injectBus(instance, busProvider.get());
    injectTimerService(instance, timerServiceProvider.get());
    injectNetworkUtils(instance, networkUtilsProvider.get());
    injectL10NService(instance, l10NServiceProvider.get());
    injectAppLanguage(instance, appLanguageProvider.get());
  }

  /**
   * Writes the field directly rather than through a setter. OAuthServiceOld must therefore keep
   * these fields non-final and visible to this package, or this class stops compiling.
   */
  public static void injectAppContext(OAuthServiceOld instance, Context appContext) {
    instance.appContext = appContext;
  }

  public static void injectContextService(OAuthServiceOld instance,
      ContextService contextService) {
    instance.contextService = contextService;
  }

  public static void injectStateService(OAuthServiceOld instance, StateService stateService) {
    instance.stateService = stateService;
  }

  public static void injectBus(OAuthServiceOld instance, RxBus bus) {
    instance.bus = bus;
  }

  public static void injectTimerService(OAuthServiceOld instance, TimerService timerService) {
    instance.timerService = timerService;
  }

  public static void injectNetworkUtils(OAuthServiceOld instance, NetworkUtils networkUtils) {
    instance.networkUtils = networkUtils;
  }

  public static void injectL10NService(OAuthServiceOld instance, L10NService l10NService) {
    instance.l10NService = l10NService;
  }

  /**
   * The qualifier states which String binding feeds this field; changing its name changes which
   * String Dagger supplies here.
   */
  @Named("appLanguage")
  public static void injectAppLanguage(OAuthServiceOld instance, String appLanguage) {
    instance.appLanguage = appLanguage;
  }
}
