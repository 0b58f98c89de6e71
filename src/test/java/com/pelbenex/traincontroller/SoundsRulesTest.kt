/*
 * Checks how a sound name becomes an asset path. Sounds.get resolves a theme key or a choice name
 * within one scheme. Each scheme's keys and numbered choices must match what the settings lists
 * read, and each one must open in the app's assets. A train's own scheme and choices decide which
 * file a theme key gives, so the order of steps in the third test matters: each setSound and
 * scheme switch changes what the later lookups return.
 */
package com.pelbenex.traincontroller

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The rules that pick a sound: theme keys, each scheme's choices, and a train's own choices. */
class SoundsRulesTest : AppTest() {

    @Test
    fun themeKeysResolveThroughEachSchemesAliases() {
        assertEquals("sounds/panel/D1_Bell1.mp3", Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.bell))
        // The same whistle key gives a diesel a horn file; the file number 3 matches the horn
        // choice a new train starts with.
        assertEquals("sounds/panel/D3_HornShort3.mp3", Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.whistleShort))
        assertEquals("sounds/panel/S3_WhistleLong3.mp3", Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.whistleLong))
        assertEquals("sounds/steam/Chuff_06.wav", Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.throttleLoop))
        // A name with spaces reaches its field without them.
        assertEquals("sounds/panel/D7_BrakeSqueal2.mp3", Sounds.get(Sounds.Scheme.Diesel, "Brake Squeal 2"))
        // A silent sound, another scheme's name and an unknown name give none.
        assertNull(Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.ambientLoop))
        // Choice names belong to one scheme: a diesel has horns and no whistles, a steam engine
        // the reverse.
        assertNull(Sounds.get(Sounds.Scheme.Diesel, "Whistle 1"))
        assertNull(Sounds.get(Sounds.Scheme.Steam, "Horn 1"))
    }

    @Test
    fun everyChoiceOfEachSchemeIsASoundThatShips() {
        val assets = RuntimeEnvironment.getApplication().assets
        val keys = mapOf(Sounds.Scheme.Diesel to Sounds.DieselKeys.asList(), Sounds.Scheme.Steam to Sounds.SteamKeys.asList())
        for ((scheme, schemeKeys) in keys) {
            val choices = Sounds.getScheme(scheme)
            // toList compares the keys in order, so the map must follow the scheme's key array.
            assertEquals(schemeKeys, choices.keys.toList())
            // keysForScheme and valuesForScheme take the scheme's string form, as the settings
            // lists do, and must agree with getScheme.
            assertEquals(schemeKeys, Sounds.keysForScheme(Sounds.Scheme.toString(scheme)))
            for ((key, names) in choices) {
                assertEquals(names, Sounds.valuesForScheme(Sounds.Scheme.toString(scheme), key))
                val count = if (scheme == Sounds.Scheme.Diesel) Sounds.DieselKeys.countOf(key) else Sounds.SteamKeys.countOf(key)
                // Choices run from 1 to the key's count: a count of 3 for Horn gives Horn 1, Horn
                // 2, Horn 3.
                assertEquals((1..count).map { "$key $it" }, names)
                // Horn and whistle choices have a long variant too.
                val all = if (key == "Horn" || key == "Whistle") names + names.map { it.replace(" ", " Long ") } else names
                // Putting Long after the key turns Horn 2 into Horn Long 2, which must resolve as
                // well.
                for (name in all) {
                    val path = Sounds.get(scheme, name)
                    assertNotNull("$scheme $name", path)
                    // assets.open throws when the path names no shipped file, failing the test;
                    // close only releases the stream.
                    assets.open(path!!).close()
                }
            }
        }
    }

    @Test
    fun aTrainsChoicesPickItsHornBellAndLongVariant() {
        val train = connectTrain()
        // A new train is steam, its whistle choice 3; the long whistle is that choice's long variant.
        assertEquals(Sounds.Scheme.Steam, train.soundScheme)
        // With a theme key getSound returns a path; with a scheme and a key it returns the choice
        // name.
        assertEquals("sounds/panel/S3_WhistleLong3.mp3", train.getSound(Sounds.Theme.whistleLong))
        assertEquals(40, train.getSoundVolume(Sounds.Scheme.Steam, "Chuff"))
        train.soundScheme = Sounds.Scheme.Diesel
        assertEquals("Horn 3", train.getSound(Sounds.Scheme.Diesel, "Horn"))
        assertEquals("sounds/panel/D3_HornLong3.mp3", train.getSound(Sounds.Theme.whistleLong))
        assertEquals(75, train.getSoundVolume(Sounds.Scheme.Diesel, "Prime Mover"))
        train.setSound(Sounds.Scheme.Diesel, "Horn", "Horn 1")
        train.setSound(Sounds.Scheme.Diesel, "Bell", "Bell 2")
        // One horn choice drives both whistle theme keys, so choosing Horn 1 moves the short and
        // long files to choice 1 together.
        assertEquals("sounds/panel/D3_HornShort1.mp3", train.getSound(Sounds.Theme.whistleShort))
        assertEquals("sounds/panel/D3_HornLong1.mp3", train.getSound(Sounds.Theme.whistleLong))
        assertEquals("sounds/panel/D1_Bell2.mp3", train.getSound(Sounds.Theme.bell))
        // Other keys are the scheme's own; the other scheme keeps its choices.
        assertEquals("sounds/diesel/PM_01_StartUp.wav", train.getSound(Sounds.Theme.powerOn))
        train.soundScheme = Sounds.Scheme.Steam
        // Back in steam the whistle is still choice 3 and the bell choice 1, so the Bell 2 set
        // under diesel stayed with diesel.
        assertEquals("sounds/panel/S3_WhistleShort3.mp3", train.getSound(Sounds.Theme.whistleShort))
        assertEquals("sounds/panel/S1_Bell1.mp3", train.getSound(Sounds.Theme.bell))
    }
}
