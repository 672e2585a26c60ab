package oracle.goldengate.eventhandler.hdfs;

import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.handler.filewriter.FWFinalizeAction;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HdfsEventHandlerProperties stores and performs validation and resolution
 * of the properties configured in the Java Adapter properties file.
 *
 */
public class HdfsEventHandlerProperties
{
    private static final Logger logger = LoggerFactory.getLogger(HdfsEventHandlerProperties.class);

    /** The mapping template for the path of the file written to HDFS. */
    private String pathMappingTemplate = null;
    /** The Path Mapping Template Mapper. */
    private TemplateNameMapper pathMapper = null;
    /** The mapping template for the file name of the file written to HDFS. */
    private String fileMappingTemplate = null;
    /** The File Mapping Template Mapper. */
    private TemplateNameMapper fileNameMapper = null;

    /** Optional Kerberos Principal, used when connecting to secure HDFS. */
    private String kerberosPrincipal = null;
    /** Optional Kerberos Keytab file, used when connecting to secure HDFS. */
    private String kerberosKeytabFile = null;

    /** The finalize action indicates whether to perform no action, delete or rename the file after replication to HDFS. */
    private FWFinalizeAction finalizeAction = FWFinalizeAction.ACTION_NONE;

    /** The temporary suffix used when loading HDFS files.  When loading files for replication
     * the HDFS event handler will append this suffix to replicated files while they are being loaded
     * and either deleting or renaming the file after finishing the load. */
    private String tempSuffix = null;

    /**
     * Constructor if the HDFS event handler properties class.
     */
    public HdfsEventHandlerProperties()
    {
    }

    /**
     * Setter for the HDFS file path mapping template.
     *
     * @param pathMappingTemplate The HDFS file path mapping template.
     */
    public void setPathMappingTemplate(String pathMappingTemplate)
    {
        this.pathMappingTemplate = pathMappingTemplate;
    }

    /**
     * Getter for the HDFS file path mapping template.
     * @return The path mapping template.
     */
    public String getPathMappingTemplate()
    {
        return this.pathMappingTemplate;
    }

    /**
     * Getter for the HDFS file path mapper.
     *
     * @return The HDFS file path mapper.
     */
    public TemplateNameMapper getPathMapper()
    {
        // The mapper is parsed once on first use, so changing the template afterwards has no
        // effect.
        if(this.pathMapper == null) {
            // The path template is mandatory. ConfigException needs no throws clause, so it is
            // unchecked and escapes the caller, e.g. init, instead of becoming a status.
            if(this.pathMappingTemplate == null || this.pathMappingTemplate.isEmpty()) {
                String err = "Configuration exception in HDFS Event Handler.  " +
                             "The mapping template to resolve the path for generated files is not configured.";
                logger.error(err);
                throw new ConfigException(err);
            }
            this.pathMapper = new TemplateNameMapper();
            this.pathMapper.parseTemplate(this.pathMappingTemplate);
        }
        return this.pathMapper;
    }

    /**
     * Setter for the file name mapping template.
     *
     * @param fileMappingTemplate The file name mapping template.
     */
    public void setFileNameMappingTemplate(String fileMappingTemplate)
    {
        this.fileMappingTemplate = fileMappingTemplate;
    }

    /**
     * Getter for the file name mapping template.
     *
     * @return The file name mapping template.
     */
    public String getFileNameMappingTemplate()
    {
        return this.fileMappingTemplate;
    }

    /**
     * Getter for the file name mapper.
     *
     * @return The file name mapper.
     */
    public TemplateNameMapper getFileNameMapper()
    {
        // This is optional and not cached when absent, so each call re-checks the template and
        // returns null while it is unset or empty.
        if(this.fileNameMapper == null && this.fileMappingTemplate != null && !this.fileMappingTemplate.isEmpty()) {
            this.fileNameMapper = new TemplateNameMapper();
            this.fileNameMapper.parseTemplate(this.fileMappingTemplate);
        }
        return this.fileNameMapper;
    }

    /**
     * Setter for the Kerberos Principal.
     * @param kerberosPrincipal The Kerberos Principal.
     */
    public void setKerberosPrincipal(String kerberosPrincipal)
    {
        this.kerberosPrincipal = kerberosPrincipal;
    }

    /**
     * Getter for the Kerberos Principal.
     * @return The Kerberos Principal.
     */
    public String getKerberosPrincipal()
    {
        return this.kerberosPrincipal;
    }

    /**
     * Setter for the Kerberos Keytab file.
     * @param kerberosKeytabFile The Kerberos Keytab File.
     */
    public void setKerberosKeytabFile(String kerberosKeytabFile)
    {
        this.kerberosKeytabFile = kerberosKeytabFile;
    }

    /**
     * Getter for the Kerberos Keytab file.
     * @return The Kerberos Keytab file.
     */
    public String getKerberosKeytabFile()
    {
        return this.kerberosKeytabFile;
    }

    /**
     * Setter for the finalize action.
     * @param finalizeAction The finalize action.
     */
    public void setFinalizeAction(String finalizeAction)
    {
        // The first matching action wins. Each rejected branch throws and leaves the previous
        // finalize action unchanged.
        if(FWFinalizeAction.ACTION_NONE.compareAction(finalizeAction)) {
            this.finalizeAction = FWFinalizeAction.ACTION_NONE;
        }
        else if(FWFinalizeAction.ACTION_DELETE.compareAction(finalizeAction)) {
            this.finalizeAction = FWFinalizeAction.ACTION_DELETE;
        }
        else if(FWFinalizeAction.ACTION_RENAME.compareAction(finalizeAction)) {
            this.finalizeAction = FWFinalizeAction.ACTION_RENAME;
        }
        else if(FWFinalizeAction.ACTION_MOVE.compareAction(finalizeAction)) {
            // Move and move-rename are recognised only so they can be refused with a specific
            // message.
            String err = "The HDFS event handler finalize action of [move] is not supported.  " +
                         "Only [none] and [delete] are supported.";
            logger.error(err);
            throw new ConfigException(err);
        }
        else if(FWFinalizeAction.ACTION_MOVE_RENAME.compareAction(finalizeAction)) {
            String err = "The HDFS event handler finalize action of [move-rename] is not supported.  " +
                    "Only [none] and [delete] are supported.";
            logger.error(err);
            throw new ConfigException(err);
        }
        else {
            // Any other value, including an unrecognised spelling, is a configuration error.
            String err = "The HDFS event handler finalize action of [" + finalizeAction + "] is not valid.  " +
                         "Modify the configuration and restart.";
            logger.error(err);
            throw new ConfigException(err);
        }
    }

    /**
     * the finalize action.
     * @return The finalize action.
     */
    public FWFinalizeAction getFinalizeAction()
    {
        return this.finalizeAction;
    }

    /**
     * Setter the temporary suffix used during HDFS uploads.
     * @param tempSuffix The temporary suffix used during HDFS uploads.
     */
    public void setTempSuffix(String tempSuffix) {
        this.tempSuffix = tempSuffix;
    }

    /**
     * The temporary suffix used during HDFS uploads.
     * @return The temporary suffix used during HDFS uploads.
     */
    public String getTempSuffix() {
        return this.tempSuffix;
    }
}
