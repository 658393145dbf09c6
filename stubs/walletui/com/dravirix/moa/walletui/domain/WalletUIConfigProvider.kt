// Stand-in for the wallet UI library's config interface (the maker's library, not served):
// the members that the app's WalletAppConfigProvider overrides.
package com.dravirix.moa.walletui.domain

import com.dravirix.moa.walletui.ui.common.environment.Environment

interface WalletUIConfigProvider {
    fun getAppScheme(): String
    fun getVersionName(): String
    fun getEnvironment(): Environment
    fun isMOA(): Boolean
    fun getUtmTrackingParams(): String?
    fun getFlavor(): String
    fun getVersionCode(): Int
    fun getEnvAffiliate(): String
    fun getLegalLinkList(): List<String>
}
