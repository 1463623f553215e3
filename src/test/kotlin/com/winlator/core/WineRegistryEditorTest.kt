/*
 * Checks that WineRegistryEditor writes dword, string and expand-string values into their keys,
 * creates a key only once asked to, and matches key names without regard to case; a second editor
 * then reads the values back from the file.
 */
package com.winlator.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class WineRegistryEditorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun valuesAreWrittenIntoTheirKeyAndReadBack() {
        val reg = tmp.newFile("system.reg").apply {
            writeText("WINE REGISTRY Version 2\n\n[Software\\\\Wine] 1\n\"Version\"=\"win10\"\n")
        }
        WineRegistryEditor(reg).use {
            // Without createKeyIfNotExist a missing key is left alone.
            it.setDwordValue("Software\\Missing", "Start", 3)
            it.setCreateKeyIfNotExist(true)
            it.setDwordValue("Software\\AGEIA Technologies", "EnableHardware", 10)
            // The lowercase path lands in the existing Wine section, so the count below stays one.
            it.setStringValue("software\\wine", "Version", "win7")
            it.setExpandStringValue("Software\\Svc", "ImagePath", "C:\\path\\svc.exe")
        }
        val text = reg.readText()
        // The file stores each backslash doubled, so this pattern matches the literal
        // [Software\\Wine] header.
        assertEquals(1, Regex("\\[Software\\\\\\\\Wine]").findAll(text).count())
        WineRegistryEditor(reg).use {
            assertNull(it.getDwordValue("Software\\Missing", "Start"))
            assertEquals(10, it.getDwordValue("Software\\AGEIA Technologies", "EnableHardware"))
            assertEquals("win7", it.getStringValue("Software\\Wine", "Version"))
            assertEquals("C:\\path\\svc.exe", it.getExpandStringValue("Software\\Svc", "ImagePath"))
        }
        // The value 10 is written as eight hex digits: 0000000a.
        assert(text.contains("\"EnableHardware\"=dword:0000000a"))
    }
}
