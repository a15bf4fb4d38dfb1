/*
 * Command-line driver that builds a JavaMailSenderImpl and a VelocityEngine from system properties
 * and hands both to an SMTPEmailPlugin. It then sends the template named by the second argument to
 * the address in the first, using the remaining name=value arguments as the model. If that send
 * throws a RuntimeException, the recipient and template are passed with the exception to
 * sendExceptionMessage, so the program reports the failure rather than crashing with it.
 */
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import com.galvofen.jigsaw.email.SMTPEmailPlugin;

/**
 * Wires SMTPEmailPlugin as a caller would and sends one template.
 * Usage: SendEmail <to> <template> [name=value ...]
 * System properties: smtp.host (localhost), smtp.port (2525), dev.address, deployment.url, to.override.
 */
public class SendEmail {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: SendEmail <to> <template> [name=value ...]");
            System.exit(2);
        }
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost(System.getProperty("smtp.host", "localhost"));
        sender.setPort(Integer.parseInt(System.getProperty("smtp.port", "2525")));

        VelocityEngine velocity = new VelocityEngine();
        // The order of the loader names sets the search order: the classpath is searched first,
        // then the example directory relative to the working directory.
        velocity.setProperty("resource.loader", "class,file");
        velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.setProperty("file.resource.loader.path", "example");
        velocity.init();

        SMTPEmailPlugin plugin = new SMTPEmailPlugin();
        plugin.setSender(sender);
        plugin.setVelocity(velocity);
        plugin.setDevAddress(System.getProperty("dev.address", "dev@localhost"));
        plugin.setDeploymentUrl(System.getProperty("deployment.url", "http://localhost:8080/"));
        // With the default empty string, mail goes to the address given on the command line, as
        // the plugin test shows for an empty override.
        plugin.setToAddress(System.getProperty("to.override", ""));

        Map<String, String> model = new HashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            // A limit of 2 keeps any further '=' in the value, so "a=b=c" maps "a" to "b=c". An
            // argument with no '=' maps its whole text to an empty string.
            String[] pair = args[i].split("=", 2);
            model.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        try {
            plugin.sendEmailMessage(args[0], args[1], model);
            System.out.println("Sent " + args[1] + " to " + args[0]);
        } catch (RuntimeException e) {
            Map<String, String> context = new HashMap<String, String>();
            context.put("toAddress", args[0]);
            context.put("template", args[1]);
            plugin.sendExceptionMessage(e, context);
            System.out.println("Sending failed (" + e.getMessage() + "); reported it to the dev address");
        }
    }
}
