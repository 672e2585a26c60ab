/*
 * Plays the GoldenGate Java Adapter's part, which Oracle ships only inside its product:
 * it loads an event handler, sets its properties, and drives it with data files finished on local disk.
 */
package oracle.goldengate.datasource.eventhandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Usage: EventHandlerRunner PROPERTIES_FILE [TABLE=LOCALFILE]...
 */
public class EventHandlerRunner
{
    private static final String PREFIX = "gg.eventhandler.hdfs.";

    public static void main(String[] args) throws Exception
    {
        Properties config = new Properties();
        try(InputStream in = new FileInputStream(args[0])) {
            config.load(in);
        }
        EventHandler handler = (EventHandler) Class.forName(config.getProperty(PREFIX + "type")).getDeclaredConstructor().newInstance();
        for(String name : config.stringPropertyNames()) {
            if(name.startsWith(PREFIX) && !name.equals(PREFIX + "type")) {
                String property = name.substring(PREFIX.length());
                String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
                handler.getClass().getMethod(setter, String.class).invoke(handler, config.getProperty(name));
            }
        }

        Status status = handler.init(new DsConfiguration());
        System.out.println("init: " + status);
        if(status != Status.OK) {
            System.exit(1);
        }

        for(int i = 1; i < args.length; i++) {
            String[] tableAndFile = args[i].split("=", 2);
            File file = new File(tableAndFile[1]).getAbsoluteFile();
            Properties properties = new Properties();
            properties.setProperty("fw.datafiledir", file.getParent());
            properties.setProperty("fw.datafilename", file.getName());
            EventState upStreamState = new EventState(new TableName(tableAndFile[0]), properties, new OperationCountInfo());
            EventState thisState = new EventState(null, new Properties(), null);

            status = handler.execute(upStreamState, thisState);
            System.out.println(tableAndFile[0] + ": execute " + status);
            if(status == Status.OK) {
                System.out.println(tableAndFile[0] + ": successCallback " + handler.successCallback(upStreamState, thisState));
            }
            else {
                handler.failureCallback(upStreamState, thisState);
                System.out.println(tableAndFile[0] + ": failureCallback");
            }
            System.out.println(tableAndFile[0] + ": downstream properties " + thisState.getProperties());
        }
        handler.destroy();
    }
}
