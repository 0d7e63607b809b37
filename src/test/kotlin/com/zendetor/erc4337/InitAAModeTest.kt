package com.zendetor.erc4337

import com.zendetor.base.ParticleNetwork
import com.zendetor.erc4337.ParticleNetworkAA.initAAMode
import com.zendetor.erc4337.aa.BiconomyV2AAService
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitAAModeTest {

    @Test
    fun initAAModeWithNoServiceSetSelectsBiconomyV2() {
        ParticleNetwork.setAAService(null)
        ParticleNetwork.initAAMode()
        assertSame(BiconomyV2AAService, ParticleNetwork.getAAService())
    }
}
