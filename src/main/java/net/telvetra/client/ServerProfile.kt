package net.telvetra.client

/**
 * Protocol settings of the service the client talks to. [Config.applyProfile] makes one active once a
 * service is chosen; until then the tenant's defaults from [Config] are used.
 */
data class ServerProfile(
    val packetVer: Int,
    val clientVersion: Int,
    val isGepard: Boolean,
    val serverType: ServerType,
    val renewal: Boolean,
    val gepardLicenseId: Long,
    val gepardCodeVersion: Long,
    val gepardLicenseVersion: Long,
) {
    companion object {
        /** The build's defaults for [slug] (every tenant shares them). */
        fun forTenantSlug(slug: String): ServerProfile = ServerProfile(
            packetVer = Config.PACKETVER,
            clientVersion = Config.CLIENT_VERSION,
            isGepard = Config.IS_GEPARD,
            serverType = Config.SERVER_TYPE,
            renewal = false,
            gepardLicenseId = Config.DEFAULT_GEPARD_LICENSE_ID,
            gepardCodeVersion = Config.DEFAULT_GEPARD_CODE_VERSION,
            gepardLicenseVersion = Config.DEFAULT_GEPARD_LICENSE_VERSION,
        )
    }
}
