package oracle.goldengate.eventhandler.hdfs;

import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventHandler;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.handler.filewriter.FWFileUtils;
import oracle.goldengate.handler.filewriter.FWFinalizeAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native Java HDFS Event Handler designed to replicate data files to HDFS.
 * The event handler executes a finalize action such as ACTION_NONE,
 * ACTION_DELETE, or ACTION_RENAME after replication to HDFS.
 * This event handler uses the native Java API for HDFS.
 *
 */
public class HdfsEventHandler
        extends EventHandler
{
    private static final Logger logger = LoggerFactory.getLogger(HdfsEventHandler.class);

    /** The properties witch store the configuration variable from the
     * properties file.
     */
    private HdfsEventHandlerProperties hdfsProps = new HdfsEventHandlerProperties();

    /** The file writer which uploads and removes files to HDFS. */
    private HdfsFileLoader hdfsFileLoader;

    /**
     * The HDFS Event Handler init method logs the HDFS event handler
     * configuration and instantiates the file writer.
     *
     * @param conf The data source configuration state
     *
     * @return Returns the data source status
     */
    public Status init(DsConfiguration conf)
    {
        // Resolve the mapping templates.
        TemplateNameMapper pathMapper = hdfsProps.getPathMapper();
        TemplateNameMapper fileNameMapper = hdfsProps.getFileNameMapper();

        StringBuilder sb = new StringBuilder();
        sb.append(System.lineSeparator());
        sb.append("**** Begin HDFS Event Handler - Configuration Summary ****");
        sb.append(System.lineSeparator());
        // The child event handler field is inherited, and an empty name counts as not set.
        if(this.childEventHandler != null && !this.childEventHandler.isEmpty()) {
            sb.append("  A child event handler named [");
            sb.append(this.childEventHandler);
            sb.append("] has been set.");
        }
        else {
            sb.append("  No child event handler is configured.");
        }
        sb.append(System.lineSeparator());
        sb.append("  The HDFS directory for uploaded files will be resolved using the mapping template of [");
        sb.append(this.hdfsProps.getPathMappingTemplate());
        sb.append("] which resolves to [");
        pathMapper.logState(sb);
        sb.append("].");
        sb.append(System.lineSeparator());
        // The mapper is null when the file name template is unset or empty.
        if(fileNameMapper == null) {
            sb.append("  A template to resolve the updated HDFS file name has not been set.  The upstream file names will be used.");
        }
        else {
            sb.append("  The HDFS file name for uploaded files will be resolved using the mapping template of [");
            sb.append(this.hdfsProps.getFileNameMappingTemplate());
            sb.append("] which resolves to [");
            fileNameMapper.logState(sb);
            sb.append("].");
        }
        sb.append(System.lineSeparator());
        if(this.hdfsProps.getTempSuffix() != null && !this.hdfsProps.getTempSuffix().isEmpty()) {
            sb.append("  The temporary suffix is set to [");
            sb.append(this.hdfsProps.getTempSuffix());
            sb.append("].");
            sb.append(System.lineSeparator());
        }
        // Both principal and keytab must be non-empty, and one alone means no Kerberos login. The
        // loader tests the same condition.
        if(this.hdfsProps.getKerberosPrincipal() != null && !this.hdfsProps.getKerberosPrincipal().isEmpty() &&
           this.hdfsProps.getKerberosKeytabFile() != null && !this.hdfsProps.getKerberosKeytabFile().isEmpty()) {
            sb.append("  A Kerberos principal and keytab have been provided for authentication.");
        }
        else {
            sb.append("  Kerberos authentication is not enabled.");
        }
        sb.append(System.lineSeparator());
        sb.append("  The HDFS event handler will take the following actions with data files at finalization.");
        sb.append(System.lineSeparator());
        // There is no default branch. The setter rejects the move actions, so only these three
        // values reach here, with ACTION_NONE as the default.
        switch (hdfsProps.getFinalizeAction()) {
            case ACTION_NONE:
                sb.append("    Loaded HDFS files will be left in place.");
                break;
            case ACTION_DELETE:
                sb.append("    Loaded HDFS files will be deleted.");
                break;
            case ACTION_RENAME:
                sb.append("    Loaded HDFS files will be renamed.");
                break;
        }
        sb.append(System.lineSeparator());
        sb.append("**** End HDFS Event Handler - Configuration Summary ****");
        sb.append(System.lineSeparator());
        logger.info(sb.toString());

        // The loader shares this handler's properties object rather than a copy.
        this.hdfsFileLoader = new HdfsFileLoader();
        this.hdfsFileLoader.setHdfsEventHandlerProperties(this.hdfsProps);
        return this.hdfsFileLoader.init();
    }

    /**
     * Transfers the file to HDFS.
     *
     * @param upStreamState The data source configuration state which represents the upstream event handler which produced the file.
     * @param thisState The data source configuration state for this event handler.
     * @return Returns the data source status
     */
    public Status execute(EventState upStreamState, EventState thisState)
    {
        // All file details come from the properties the upstream file writer put in its event
        // state.
        TableName tableName = upStreamState.getTableName();
        Properties properties = upStreamState.getProperties();
        OperationCountInfo operationCountInfo = upStreamState.getOperationCountInfo();

        String sourceDir = properties.getProperty("fw.datafiledir");
        String fileName = properties.getProperty("fw.datafilename");
        String suffix = properties.getProperty("fw.suffix");
        String location = properties.getProperty("fw.location");

        // Any non-empty location is rejected, including "HDFS" as set below by this handler,
        // because the upload reads the file from a local path.
        if(location != null && !location.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("The HDFS event handler encountered an exception.  The location of file [");
            sb.append(fileName);
            // Suffix may be absent, so it is appended only when set. A null file name is appended
            // as the text "null".
            if(suffix != null) sb.append(suffix);
            sb.append("] in directory [");
            sb.append(sourceDir);
            sb.append("] is [");
            sb.append(location);
            sb.append("].  The location must be the local file system.");

            logger.error(sb.toString());
            return Status.ABEND;
        }

        // The source directory and file name may be mapped into new files on HDFS as configured.
        String hdfsDir = this.hdfsProps.getPathMapper().performMapping(null, null, tableName, false, operationCountInfo);
        // With no file name template, the HDFS file keeps the upstream file name.
        String hdfsFileName;
        if(this.hdfsProps.getFileNameMapper() == null) {
            hdfsFileName = fileName;
        }
        else {
            hdfsFileName = this.hdfsProps.getFileNameMapper().performMapping(null, null, tableName, false, operationCountInfo);
        }

        // If the temporary suffix is configured we want to append this to the HDFS file name.
        if(this.hdfsProps.getTempSuffix() != null && !this.hdfsProps.getTempSuffix().isEmpty()) {
            // For example, "orders.json" with suffix ".tmp" becomes "orders.json.tmp".
            // successCallback later strips the same number of characters to rename it.
            hdfsFileName = hdfsFileName + this.hdfsProps.getTempSuffix();
        }

        // Build the full file name to pick up the local file which is to be uploaded to HDFS.
        String sourceName = FWFileUtils.buildPath(sourceDir, fileName, suffix);

        // Load the file, return the resulting status,
        Status status = this.hdfsFileLoader.loadHdfsFile(sourceName, hdfsDir, hdfsFileName);
        // On failure thisState is left untouched, so it has no eh.success and failureCallback
        // removes nothing.
        if(status == Status.OK) {
            // Copy the current upstream properties to the downstream properties and update
            // the file directory and file name so the downstream event handler operates
            // on the HDFS file.
            thisState.copyEventState(upStreamState);

            Properties outputProperties = thisState.getProperties();
            // Downstream handlers and the callbacks see the HDFS directory and name, still
            // carrying any temporary suffix.
            outputProperties.setProperty("fw.datafiledir", hdfsDir);
            outputProperties.setProperty("fw.datafilename", hdfsFileName);
            // We have the file name on the HDFS system, remove the suffix from the upstream properties.
            if(suffix != null) {
                // The HDFS name is already complete, so a suffix left here would be added to it a
                // second time when the path is rebuilt downstream.
                outputProperties.remove("fw.suffix");
            }
            // This marker is what tells failureCallback that a file exists on HDFS to remove.
            outputProperties.setProperty("eh.success", "true");

            // Update the file location property to indicate that the file is now on HDFS.
            outputProperties.setProperty("fw.location", "HDFS");
        }

        return status;
    }

    /**
     * At a callback from a successful load of the data file to HDFS
     * the file is removed from or renamed on the HDFS system if so configured.
     *
     * @param upStreamState
     * @param thisState
     */
    public Status successCallback(EventState upStreamState, EventState thisState)
    {
        // ACTION_NONE falls through both branches and returns OK without touching HDFS.
        Status status = Status.OK;
        if(this.hdfsProps.getFinalizeAction() == FWFinalizeAction.ACTION_DELETE) {
            // If the finalize action is delete, delete the file from HDFS.
            Properties properties = thisState.getProperties();
            // These are the HDFS directory and name written by execute, including any temporary
            // suffix.
            String hdfsDir = properties.getProperty("fw.datafiledir");
            String hdfsFileName = properties.getProperty("fw.datafilename");

            if(logger.isDebugEnabled()) {
                logger.debug("HDFS event handler successful finalize action, removing HDFS file [" + hdfsFileName + "] in HDFS directory [" + hdfsDir + "].");
            }
            status = this.hdfsFileLoader.removeFile(hdfsDir, hdfsFileName);
        }
        else if(this.hdfsProps.getFinalizeAction() == FWFinalizeAction.ACTION_RENAME) {
            Properties properties = thisState.getProperties();
            String hdfsDir = properties.getProperty("fw.datafiledir");
            String hdfsFileName = properties.getProperty("fw.datafilename");
            String tempSuffix = this.hdfsProps.getTempSuffix();

            // If we are in a temp suffix configuration we remove the suffix, otherwise we take no action.
            if(tempSuffix == null || tempSuffix.isEmpty()) {
                // Without a temporary suffix the file already has its final name, so rename does
                // nothing.
                return status;
            }

            // This relies on execute having appended tempSuffix, e.g. 15 characters in
            // "orders.json.tmp" minus 4 for ".tmp" gives "orders.json".
            String hdfsRenameFile = hdfsFileName.substring(0, hdfsFileName.length() - tempSuffix.length());
            status = this.hdfsFileLoader.renameFile(hdfsDir, hdfsFileName, hdfsRenameFile);
        }
        return status;
    }

    /**
     * At a callback from an unsuccessful processing of the data file,
     * the file is removed from the HDFS system if it was uploaded.
     *
     * @param upStreamState
     * @param thisState
     */
    public void failureCallback(EventState upStreamState, EventState thisState)
    {
        // The status from removeFile is not returned, since this callback is void.
        Properties properties = thisState.getProperties();
        if(properties != null) {
            String success = properties.getProperty("eh.success");
            // This is set only after a successful upload, so a failure before or during upload
            // deletes nothing on HDFS.
            if(success != null && success.equals("true")) {
                String hdfsDir = properties.getProperty("fw.datafiledir");
                String hdfsFileName = properties.getProperty("fw.datafilename");

                logger.warn("HDFS event handler failure finalize action, removing HDFS file [" + hdfsFileName + "] in HDFS directory [" + hdfsDir + "].");
                this.hdfsFileLoader.removeFile(hdfsDir, hdfsFileName);
            }
        }
    }


    /**
     * The event handler destroy method which performs any cleanup
     * activities before the transaction handler is terminated.
     */
    public void destroy()
    {
    }

    /**
     * Setter for the Path Mapping Template.
     * @param template The Path Mapping Template.
     */
    public void setPathMappingTemplate(String template) {
        this.hdfsProps.setPathMappingTemplate(template);
    }

    /**
     * Set the File Name Mapping Template.
     * @param template The File Name Mapping Template.
     */
    public void setFileNameMappingTemplate(String template) {
        this.hdfsProps.setFileNameMappingTemplate(template);
    }

    /**
     * Set the Kerberos Principal
     * @param principal The Kerberos Principal
     */
    public void setKerberosPrincipal(String principal) {
        this.hdfsProps.setKerberosPrincipal(principal);
    }

    /**
     * Set the Kerberos Keytab File.
     * @param keytab The Kerberos Keytab file.
     */
    public void setKerberosKeytabFile(String keytab) {
        this.hdfsProps.setKerberosKeytabFile(keytab);
    }

    /**
     * Set the Finalize Action Operation.
     * @param action The Finalize Action Operation.
     */
    public void setFinalizeAction(String action) {
        this.hdfsProps.setFinalizeAction(action);
    }

    /**
     * Set the Temp Suffix
     * @param tempSuffix The Temp Suffix.
     */
    public void setTempSuffix(String tempSuffix)
    {
        this.hdfsProps.setTempSuffix(tempSuffix);
    }
}
