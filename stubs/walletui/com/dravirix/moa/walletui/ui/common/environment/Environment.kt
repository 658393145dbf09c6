// Stand-in for the wallet UI library's environment enum (the maker's library, not served).
package com.dravirix.moa.walletui.ui.common.environment

enum class Environment { INT, STAGING, PRODUCTION }
