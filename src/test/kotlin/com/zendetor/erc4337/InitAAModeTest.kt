/*
 * Pins down what each form of initAAMode does to ParticleNetwork's registry and current service.
 * It also covers the API keys and AA-mode flag kept in the sp_auth_erc4337 preferences, and how
 * providers report their chains. clear() resets the chain, service, registry and preferences
 * before every test, because all of them live in process-wide objects that would otherwise carry
 * one test's choices into the next.
 */
package com.zendetor.erc4337

import com.blankj.utilcode.util.SPUtils
import com.zendetor.base.ParticleNetwork
import com.zendetor.erc4337.ParticleNetworkAA.initAAMode
import com.zendetor.erc4337.aa.BiconomyV1AAProvider
import com.zendetor.erc4337.aa.BiconomyV1AAService
import com.zendetor.erc4337.aa.BiconomyV2AAProvider
import com.zendetor.erc4337.aa.BiconomyV2AAService
import com.zendetor.erc4337.aa.CyberConnectAAService
import com.zendetor.erc4337.aa.LightAAProvider
import com.zendetor.erc4337.aa.LightAAService
import com.zendetor.erc4337.aa.SimpleAAService
import com.zendetor.erc4337.aa.SimpleV2AAService
import com.zendetor.erc4337.aa.XTERIOAAService
import com.zendetor.erc4337.aa.getProviders
import com.zendetor.erc4337.aa.providers
import com.zendetor.erc4337.utils.ERC4337Utils
import network.particle.chains.ChainInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitAAModeTest {

    @Before
    fun clear() {
        ParticleNetwork.init(ChainInfo(1, "Ethereum"), "project-uuid", "project-client-id")
        ParticleNetwork.setAAService(null)
        ParticleNetwork.registerAAServices { emptyList() }
        // Clearing the preferences removes the flag and API keys that an earlier test stored.
        SPUtils.getInstance("sp_auth_erc4337").clear()
    }

    @Test
    fun initAAModeWithNoServiceSetSelectsBiconomyV2() {
        ParticleNetwork.initAAMode()
        assertSame(BiconomyV2AAService, ParticleNetwork.getAAService())
    }

    @Test
    fun everyFormRegistersTheSevenServices() {
        // Seven services, two more than the providers list holds: SimpleV2 and XTERIO.
        val seven = setOf(BiconomyV1AAService, BiconomyV2AAService, CyberConnectAAService,
            LightAAService, SimpleAAService, SimpleV2AAService, XTERIOAAService)
        ParticleNetwork.initAAMode(LightAAService)
        assertEquals(seven, ParticleNetwork.getRegisterAAServices().values.toSet())
        // Emptying the registry again makes the next assertion prove that the name-and-version
        // form registers the services on its own.
        ParticleNetwork.registerAAServices { emptyList() }
        ParticleNetwork.initAAMode("SIMPLE", "1.0.0")
        assertEquals(seven, ParticleNetwork.getRegisterAAServices().values.toSet())
    }

    @Test
    fun aGivenServiceIsTakenOnlyWhileNoneIsSet() {
        ParticleNetwork.initAAMode(mapOf(), CyberConnectAAService)
        assertSame(CyberConnectAAService, ParticleNetwork.getAAService())
        // Once a service is set, a passed service is ignored by both the map form and the
        // service-only form.
        ParticleNetwork.initAAMode(mapOf(), LightAAService)
        ParticleNetwork.initAAMode(XTERIOAAService)
        assertSame(CyberConnectAAService, ParticleNetwork.getAAService())
        // Only after clearing does a passed service take effect.
        ParticleNetwork.setAAService(null)
        ParticleNetwork.initAAMode(XTERIOAAService)
        assertSame(XTERIOAAService, ParticleNetwork.getAAService())
    }

    @Test
    fun nameAndVersionAlwaysSelectThatService() {
        ParticleNetwork.initAAMode(LightAAService)
        // Unlike a passed service, a name and version replace the current one even while Light is
        // set.
        ParticleNetwork.initAAMode("SIMPLE", "2.0.0")
        assertSame(SimpleV2AAService, ParticleNetwork.getAAService())
        ParticleNetwork.initAAMode("BICONOMY", "1.0.0")
        assertSame(BiconomyV1AAService, ParticleNetwork.getAAService())
    }

    @Test
    fun apiKeysAreKeptInPreferencesByChain() {
        ParticleNetwork.initAAMode(mapOf(1L to "key-1", 137L to "key-137"))
        // All keys are kept together as one string under KEY_4337_APIKEYS.
        assertTrue(SPUtils.getInstance("sp_auth_erc4337").getString(
            com.zendetor.erc4337.utils.Constants.KEY_4337_APIKEYS).contains("key-137"))
        assertEquals("key-1", ERC4337Utils.getERC4337ApiKey(1))
        assertNull(ERC4337Utils.getERC4337ApiKey(56))
        // The service-only form passes no keys, and the test expects the stored ones to be
        // cleared.
        ParticleNetwork.initAAMode(BiconomyV2AAService)
        assertNull(ERC4337Utils.getERC4337ApiKey(1))
    }

    @Test
    fun aaModeIsOneFlagKeptInPreferences() {
        ParticleNetwork.initAAMode()
        assertFalse(LightAAService.isAAModeEnable())
        LightAAService.enableAAMode()
        // The flag is shared: enabling it through LightAAService shows through SimpleAAService,
        // and XTERIO's disable below turns it off for all services.
        assertTrue(SimpleAAService.isAAModeEnable())
        assertTrue(SPUtils.getInstance("sp_auth_erc4337").getBoolean(
            com.zendetor.erc4337.utils.Constants.KEY_ENABLE4337))
        XTERIOAAService.disableAAMode()
        assertFalse(LightAAService.isAAModeEnable())
    }

    @Test
    fun chainInfosAreTheListedKnownEvmChainsInComparatorOrder() {
        // The names come in ChainInfo.defaultComparator order, which the last assertion below also
        // checks for BiconomyV2.
        assertEquals(
            listOf("Arbitrum Goerli", "Arbitrum One", "Base", "Ethereum", "Ethereum Sepolia",
                "Optimism", "Polygon"),
            LightAAProvider.getSupportedChainInfos().map { it.name })
        // 2442 is listed but unknown to ChainInfo; Solana is known but not EVM
        assertTrue(BiconomyV2AAProvider.supportedChainIds.contains(2442L))
        val ids = BiconomyV2AAProvider.supportedChainInfos.map { it.id }
        assertFalse(ids.contains(2442L) || ids.contains(101L))
        // Comparing with a sorted copy checks the order, not only the contents.
        assertEquals(BiconomyV2AAProvider.supportedChainInfos,
            BiconomyV2AAProvider.supportedChainInfos.sortedWith(ChainInfo.defaultComparator))
    }

    @Test
    fun biconomyV1ChainsFollowItsVersionAndFallBackToTheFirst() {
        val first = BiconomyV1AAProvider.supportedChainIds
        // A version with no chain list of its own.
        BiconomyV1AAProvider.version = "9.9.9"
        try {
            // An unknown version falls back to the chains of the first version, read above.
            assertEquals(first, BiconomyV1AAProvider.supportedChainIds)
            assertTrue(BiconomyV1AAProvider.supportedChainInfos.any { it.id == 5L })
        } finally {
            // BiconomyV1AAProvider is a single shared object, so its version is restored even if
            // an assertion fails.
            BiconomyV1AAProvider.version = "1.0.0"
        }
    }

    @Test
    fun providerListsAreOneListUnderTwoNames() {
        assertEquals(LightAAProvider.providers, BiconomyV1AAProvider.getProviders())
        assertEquals(5, LightAAProvider.providers.size)
    }

    @Test
    fun supportedChainsFollowTheCurrentService() {
        val arbitrumGoerli = ChainInfo.getAllChains().first { it.id == 421613L }
        ParticleNetwork.initAAMode(BiconomyV2AAService)
        // isSupportChainInfo answers for the current service, not for the object it is called on.
        // BiconomyV2 does not list chain 421613, yet once Light is current the same call says yes.
        assertFalse(BiconomyV2AAService.isSupportChainInfo(arbitrumGoerli))
        assertFalse(BiconomyV2AAService.getSupportChainInfos().contains(arbitrumGoerli))
        ParticleNetwork.setAAService(LightAAService)
        assertTrue(BiconomyV2AAService.isSupportChainInfo(arbitrumGoerli))
        // The chain infos are the current provider's ids that ChainInfo knows.
        assertEquals(LightAAProvider.supportedChainIds.toSet().intersect(
            ChainInfo.getAllChains().map { it.id }.toSet()),
            BiconomyV2AAService.getSupportChainInfos().map { it.id }.toSet())
    }
}
