/*
 * Writes the sample issue into a folder and returns the PDF and XML files as a pair, overwriting
 * earlier files on each call. Pages follow pageTexts in order, so the page at index i shows
 * pageTexts[i]. Page numbers in the XML are 1-based, so a4's "3 4" covers the two long-read pages
 * at indexes 2 and 3.
 */
package com.solnobex.app

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

/**
 * A small sample issue written into a folder: a PDF of four pages and a DLY XML of four articles
 * over them, with an image, a tip and a bonus.
 */
object SampleIssue {
    /**
     * Other code relies on these texts; the search for "lighthouses" finds only the third one.
     */
    val pageTexts = listOf(
        "Harbour news: the new ferry starts in spring.",
        "Market day and the weather for the week.",
        "Long read: a century of lighthouses, part one.",
        "Long read, part two: the keepers and their logs."
    )

    fun write(folder: File): Pair<File, File> {
        folder.mkdirs()
        val pdf = File(folder, "sample.pdf")
        PDDocument().use { document ->
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            for (text in pageTexts) {
                val page = PDPage()
                document.addPage(page)
                // Each page's stream is closed by use before the save; its one line starts at (72,
                // 700) points from the page's lower left.
                PDPageContentStream(document, page).use {
                    it.beginText()
                    it.setFont(font, 14f)
                    it.newLineAtOffset(72f, 700f)
                    it.showText(text)
                    it.endText()
                }
            }
            // Saved only after all four pages are added; use then closes the document.
            document.save(pdf)
        }
        File(folder, "images").mkdirs()
        // A solid 64 by 48 image saved as images/ferry.png, the src that entity a1's image names
        // and that the web client serves.
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, 0x1565C0)
        ImageIO.write(image, "png", File(folder, "images/ferry.png"))
        val xml = File(folder, "sample.xml")
        // trimIndent drops the common indentation and the blank first and last lines, so the XML
        // starts with the dly element.
        xml.writeText(
            """
            <dly id="sample">
              <entity id="a1" title="Harbour news" section="Local" pages="1">
                <text>The new ferry starts in spring. It will cross the bay four times a day.</text>
                <image id="i1" src="images/ferry.png" caption="The new ferry"/>
                <tip id="t1">Timetables are at the harbour office.</tip>
              </entity>
              <entity id="a2" title="Market day" section="Local" pages="2">
                <text>Stalls open at eight on the square.</text>
              </entity>
              <entity id="a3" title="Weather" section="Science" pages="2">
                <text>Sun on Monday, rain from Wednesday.</text>
              </entity>
              <entity id="a4" title="Lighthouses" section="Culture" pages="3 4">
                <text>A century of lighthouses, their keepers and their logs.</text>
              </entity>
              <bonus entityId="a1" pages="1" type="audio" title="The ferry's horn"/>
            </dly>
            """.trimIndent()
        )
        return pdf to xml
    }
}
