package oracle.goldengate.eventhandler.hdfs;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.handler.filewriter.FWFileUtils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HDFS file writer is used to write replicated files into HDFS.
 * The file writer uses the HDFS native Java API.
 *
 */
public class HdfsFileLoader
{
    private static final Logger logger = LoggerFactory.getLogger(HdfsFileLoader.class);

    /** The Hadoop configuration object required to authenticate and get the HDFS file system. */
    private Configuration configuration;

    /** A handle to the current Hadoop user. */
    private volatile UserGroupInformation ugi;

    /** The properties needed to upload and manage files on HDFS.*/
    private HdfsEventHandlerProperties hdfsProps;

    /**
     * Set the properties needed for the file loader.
     * @param hdfsProps The properties needed for the file loader.
     */
    public void setHdfsEventHandlerProperties(HdfsEventHandlerProperties hdfsProps)
    {
        this.hdfsProps = hdfsProps;
    }

    /**
     * The HDFS File Writer initialization logs the Java version and Java security debugging information.
     * It initializes the configuration object Hadoop and in HDFS cases provides Kerberos authentication information.
     * The current user is stored.
     *
     * @return Returns the data source status.
     */
    public Status init()
    {
        Status status = Status.OK;

        try {
            String version = System.getProperty("java.version");
            logger.info("The Java version is [" + version + "].");

            String vmVersion = ManagementFactory.getRuntimeMXBean().getVmVersion();
            logger.info("The VM version is [" + vmVersion + "].");

            try {
                // Each key length probe has its own catch, so a failure is only logged and never
                // changes the returned status.
                int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
                logger.info("Max AES key length [" + maxKeyLen + "].");
            }
            catch(Exception e) {
                logger.error("An exception occurred getting the max AES key length.", e);
            }

            try {
                int maxKeyLen = Cipher.getMaxAllowedKeyLength("RC5");
                logger.info("Max RC5 key length [" + maxKeyLen + "].");
            }
            catch(Exception e) {
                logger.error("An exception occurred getting the max RC5 key length.", e);
            }

            // A new Hadoop Configuration loads the default resources found on the classpath, which
            // is where fs.defaultFS comes from.
            this.configuration = new Configuration();

            // Logs all the current configuration properties.
            logConfiguration();

            // We need to get the file system scheme from the Hadoop
            // configuration object to gives us a warning if is not hdfs.
            // Only the hdfs scheme is supported.
            String fs = this.configuration.get("fs.defaultFS");
            // If fs.defaultFS is missing or has no scheme, the exception raised here or at the
            // equals check below is caught by the outer handler and init returns ABEND.
            URI uri = new URI(fs);
            String scheme = uri.getScheme();
            // A scheme other than hdfs only produces a warning and does not stop initialisation.
            if(!scheme.equals("hdfs")) {
                logger.warn("The HDFS event handler writes to HDFS but the scheme is configured as [" + scheme +"].");
            }

            // The UGI configuration has to be set before the keytab login so the login uses this
            // configuration's security settings.
            UserGroupInformation.setConfiguration(this.configuration);

            if(this.hdfsProps.getKerberosPrincipal() != null && !this.hdfsProps.getKerberosPrincipal().isEmpty() &&
               this.hdfsProps.getKerberosKeytabFile() != null && !this.hdfsProps.getKerberosKeytabFile().isEmpty()) {
                logger.info("HDFS file loader attempting Kerberos login using principal [" +
                             this.hdfsProps.getKerberosPrincipal() + "] and keytab file [" +
                             this.hdfsProps.getKerberosKeytabFile() +"].");
                UserGroupInformation.loginUserFromKeytab(this.hdfsProps.getKerberosPrincipal(),
                                                         this.hdfsProps.getKerberosKeytabFile());
                // A login that is not keytab based makes init return ABEND, but the current user
                // is still stored below.
                if(!UserGroupInformation.isLoginKeytabBased()) {
                    logger.error("HDFS file loader Kerberos authentication may fail. Kerberos login is not based on keytab.");
                    status = Status.ABEND;
                }
            }

            // The default is not to use Kerberos so stash the current user.
            this.ugi = UserGroupInformation.getCurrentUser();
        }
        catch(Exception e) {
            logger.error("Initialization of the HDFS file loader failed.", e);
            status = Status.ABEND;
        }

        return status;
    }

    /**
     * Replicates a file to HDFS.  The file may be uploaded ending with a temporary suffix, and at
     * finalize the file is either deleted or renamed.
     *
     * @param sourceFile The full file path of the data file to be upload to HDFS.
     * @param targetDir The target HDFS directory.
     * @param targetFileName The target HDFS file name.
     *
     * @return The data source status.
     */
    public Status loadHdfsFile(String sourceFile, String targetDir, String targetFileName)
    {
        Status status = Status.OK;

        try {
            Path srcPath = new Path(sourceFile);
            String targetFile = FWFileUtils.buildUnixPath(targetDir, targetFileName, null);
            Path targetPath = new Path(targetFile);

            // FileSystem.get returns a shared cached instance, so it is not closed here.
            FileSystem fs = FileSystem.get(this.configuration);
            // The first argument false keeps the local source file, and the second argument true
            // replaces any existing HDFS file with the same path.
            fs.copyFromLocalFile(false, true, srcPath, targetPath);
        }
        catch (Exception e) {
            logger.error("Failed upload the file [" + sourceFile + "] to HDFS directory [" +
                          targetDir + "] and file name [" + targetFileName +"].", e);
            status = Status.ABEND;
        }

        return status;
    }

    /**
     * Removes the file from the HDFS system.  The file may be removed because the finalize action was DELETE or
     * because of a failure callback.
     *
     * @param targetDir The HDFS directory which contains the file to remove.
     * @param targetFile The HDFS file name to remove.
     *
     * @return The data source status.
     */
    public Status removeFile(String targetDir, String targetFile)
    {
        Status status = Status.OK;
        String removeFileName = FWFileUtils.buildUnixPath(targetDir, targetFile, null);

        try {
            FileSystem fs = FileSystem.get(this.configuration);
            Path path = new Path(removeFileName);
            // The delete is non-recursive, and its boolean result is not checked, so a file that
            // does not exist still yields OK.
            fs.delete(path, false);
        }
        catch(Exception e) {
            String err = "HDFS event handler failed to delete file [" + removeFileName +"] on finalize.";
            logger.error(err, e);
            status = Status.ABEND;
        }
        return status;
    }

    /**
     * Renames the file from the HDFS system.
     * @param targetDir The HDFS directory which contains the file to rename.
     * @param fileNameBeforeRename The HDFS file name to rename
     * @param fileNameAfterRename The HDFS file name after the rename operation.
     * @return The data source status.
     */
    public Status renameFile(String targetDir, String fileNameBeforeRename, String fileNameAfterRename)
    {
        Status status = Status.OK;

        try {
            // A null suffix returns OK without renaming; the event handler has already returned
            // for an empty one.
            if(this.hdfsProps.getTempSuffix() == null) {
                return status;
            }

            String origFileName = FWFileUtils.buildUnixPath(targetDir, fileNameBeforeRename, null);
            String renameFileName = FWFileUtils.buildUnixPath(targetDir, fileNameAfterRename, null);

            Path origPath = new Path(origFileName);
            Path renamePath = new Path(renameFileName);

            FileSystem fs = FileSystem.get(this.configuration);
            // Rename reports many failures by returning false rather than throwing, so the result
            // must be checked.
            if(!fs.rename(origPath, renamePath)) {
                logger.error("HDFS event handler failed to rename file [" + fileNameBeforeRename +"] to [" + fileNameAfterRename + "] on finalize.");
                status = Status.ABEND;
            }
        }
        catch(Exception e) {
            String err = "HDFS event handler failed to rename file [" + fileNameBeforeRename +"] on finalize.";
            logger.error(err, e);
            status = Status.ABEND;
        }

        return status;
    }

    /**
     * Logs all the Hadoop configuration properties.
     * This is used to debug hidden configuration items which
     * may lead to configuration problems.
     */
    private void logConfiguration() {
        // The guard avoids iterating every configuration entry when debug logging is off.
        if(logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Begin - HDFS configuration object contents for connection troubleshooting.");
            sb.append(System.lineSeparator());

            Iterator<Map.Entry<String, String>> iter = this.configuration.iterator();
            while(iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                sb.append("  Key: [");
                sb.append(entry.getKey());
                sb.append("] Value: [");
                sb.append(entry.getValue());
                sb.append("].");
                sb.append(System.lineSeparator());
            }

            sb.append("End - HDFS configuration object contents.");
            logger.debug(sb.toString());
        }
    }
}
