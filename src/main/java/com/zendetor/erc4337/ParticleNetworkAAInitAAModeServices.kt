/*
 * Supplies this module's account-abstraction services through a function object: each call to
 * invoke builds a list of seven BaseAAService objects and hands it back typed as IAAService.
 */
package com.zendetor.erc4337

import com.zendetor.base.iaa.IAAService
import com.zendetor.erc4337.aa.BaseAAService
import com.zendetor.erc4337.aa.BiconomyV1AAService
import com.zendetor.erc4337.aa.BiconomyV2AAService
import com.zendetor.erc4337.aa.CyberConnectAAService
import com.zendetor.erc4337.aa.LightAAService
import com.zendetor.erc4337.aa.SimpleAAService
import com.zendetor.erc4337.aa.SimpleV2AAService
import com.zendetor.erc4337.aa.XTERIOAAService

/**
 * particle network aa module init aa modes
 * */
internal object ParticleNetworkAAInitAAModeServices : () -> List<IAAService> {

    override fun invoke(): List<IAAService> {
        // Each call makes a new list, but its elements are the same named objects every time. List
        // is covariant, so a List<BaseAAService> can be returned as List<IAAService>.
        return listOf<BaseAAService>(
            BiconomyV1AAService,
            BiconomyV2AAService,
            CyberConnectAAService,
            LightAAService,
            SimpleAAService,
            SimpleV2AAService,
            XTERIOAAService
        )
    }

}
