/*
 * Pairs each AA provider with a service object whose behaviour comes from BaseAAService.
 * ParticleNetwork keys each service by its provider's apiName and version, so iAAProvider decides
 * where a service is registered.
 */
package com.zendetor.erc4337.aa

import androidx.annotation.Keep

/*
 * The AA services: one per smart-account kind and version, each answering through the provider of
 * the same name.
 */

@Keep
object BiconomyV1AAService : BaseAAService {
    override val iAAProvider = BiconomyV1AAProvider
}

@Keep
object BiconomyV2AAService : BaseAAService {
    override val iAAProvider = BiconomyV2AAProvider
}

@Keep
object CyberConnectAAService : BaseAAService {
    override val iAAProvider = CyberConnectAAProvider
}

@Keep
object LightAAService : BaseAAService {
    override val iAAProvider = LightAAProvider
}

@Keep
object SimpleAAService : BaseAAService {
    override val iAAProvider = SimpleAAProvider
}

@Keep
object SimpleV2AAService : BaseAAService {
    /**
     * Shares apiName SIMPLE with SimpleAAService; only the version keeps their registry keys
     * apart.
     */
    override val iAAProvider = SimpleV2AAProvider
}

@Keep
object XTERIOAAService : BaseAAService {
    override val iAAProvider = XTERIOAAProvider
}
