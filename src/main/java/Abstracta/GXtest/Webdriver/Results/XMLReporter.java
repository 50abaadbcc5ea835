/*
 * Keeps one DOM document, a Report root with a Commands child, in memory for the whole run. The
 * constructor and each report call rewrite the whole file from it, indented. The Browser element
 * is inserted before Commands, so it comes first whatever the call order, and a second call adds a
 * second Browser element. Any write failure surfaces as a RuntimeException that keeps the original
 * cause.
 */
package Abstracta.GXtest.Webdriver.Results;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the XML report of a run: the browser and its version, then one Command element per
 * reported step. The whole file is written again after each call, so it is always complete.
 */
public class XMLReporter {
    private final File file;
    private final Document document;
    private final Element commands;

    public XMLReporter(String path) {
        file = new File(path);
        try {
            // Parser setup throws checked exceptions; wrapping them keeps them out of the
            // constructor's signature.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Element report = document.createElement("Report");
        document.appendChild(report);
        commands = document.createElement("Commands");
        report.appendChild(commands);
        // Saving here creates the file with an empty report even if no step is ever reported.
        save();
    }

    public void ReportBrowserAndVersion(String browser, String version) {
        Element element = document.createElement("Browser");
        element.setAttribute("Name", browser);
        element.setAttribute("Version", version);
        document.getDocumentElement().insertBefore(element, commands);
        save();
    }

    public void ReportCommandResult(Step step) {
        Element command = document.createElement("Command");
        command.setAttribute("Name", step.Name);
        command.setAttribute("NameAndParams", step.NameAndParams);
        // String.valueOf writes a null Result as the text "null".
        command.setAttribute("Result", String.valueOf(step.Result));
        command.setAttribute("Info", step.Info);
        command.setAttribute("Obtained", step.Obtained);
        command.setAttribute("Screenshot", step.Screenshot);
        command.setAttribute("Html", step.Html);
        command.setAttribute("Elapsed", String.valueOf(step.Elapsed));
        commands.appendChild(command);
        save();
    }

    private void save() {
        try {
            // getAbsoluteFile gives a bare name such as "report.xml" a parent folder, which mkdirs
            // creates when it does not exist yet.
            File folder = file.getAbsoluteFile().getParentFile();
            if (folder != null)
                folder.mkdirs();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (Exception e) {
            throw new RuntimeException("Could not write the XML report: " + e.getMessage(), e);
        }
    }
}
