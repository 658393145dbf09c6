/*
 * Supplies fixed configuration values to the wallet UI library through its config provider
 * interface. Each getter returns a constant, except getEnvironment, which maps the flavor string
 * to an environment. Because the flavor is fixed, that mapping always resolves to PRODUCTION.
 */
package de.dravirix.app.wallet.injection

import com.dravirix.moa.walletui.domain.WalletUIConfigProvider
import com.dravirix.moa.walletui.ui.common.environment.Environment

import de.dravirix.app.utils.Log

class WalletAppConfigProvider : WalletUIConfigProvider {

    private val TAG = "WalletAppConfigProvider"

    init {
        Log.d(TAG, "--> WalletAppConfigProvider.init")
    }

    override fun getAppScheme(): String = "com.oeticket.mobile.app.Android"

    override fun getVersionName(): String = "5.7.70"

    // The environment is derived from the build flavor name
    override fun getEnvironment(): Environment = when {
        // The checks run in order, so a flavor containing both substrings gets INT. With the
        // current value, neither substring matches.
        getFlavor().contains("Integration") -> Environment.INT
        getFlavor().contains("StagingMgtest2") -> Environment.STAGING
        else -> Environment.PRODUCTION
    }

    override fun isMOA(): Boolean = true

    override fun getUtmTrackingParams(): String? {
        // Null means no tracking parameters are supplied.
        return null
    }

    override fun getFlavor(): String = "oeticket"

    override fun getVersionCode(): Int = 5007070

    override fun getEnvAffiliate(): String = "IPM"

    override fun getLegalLinkList(): List<String> {

        // The URLs come back with their placeholders unreplaced.
        return listOf(
            "https://staging.ticketshop.example/tickets.htm?affiliate={envAffiliate}&doc=popup/terms&language={language}",
            "https://staging.ticketshop.example/tickets.htm?affiliate={envAffiliate}&doc=popup/terms&language={language}#4"
        )
    }

}
