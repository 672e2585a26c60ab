/*
 * Drives HdfsEventHandler through init, execute and then successCallback or failureCallback
 * against one MiniDFSCluster that all tests of the class share, started once before them and shut
 * down after. Each test writes a local data file, builds an upstream EventState that names it by
 * directory, name and suffix, and passes an empty downstream state for the handler to fill. It
 * then checks the HDFS file and the downstream properties. Every test uses its own table name, so
 * their HDFS paths under /ogg never collide in the shared cluster.
 */
package oracle.goldengate.eventhandler.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives HdfsEventHandler as the Java Adapter does, against a MiniDFSCluster on the port that
 * the tests' core-site.xml names, so the handler's own Configuration finds it.
 */
public class HdfsEventHandlerTest
{
    /**
     * Written to the local file and compared with what HDFS holds, to show that the upload copied
     * the bytes unchanged.
     */
    private static final String CONTENT = "1001|Alice\n1002|Bob\n";

    private static MiniDFSCluster cluster;
    private static FileSystem fs;

    /**
     * A fresh folder per test; newFile throws on a name that already exists, so a test may call
     * upStream only once.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startHdfs() throws Exception
    {
        Configuration conf = new Configuration();
        // The NameNode port comes from the default file system URI of a plain Configuration, so
        // from core-site.xml on the test classpath; the handler builds its own Configuration from
        // the same file and so reaches this cluster.
        cluster = new MiniDFSCluster.Builder(conf).nameNodePort(FileSystem.getDefaultUri(conf).getPort()).build();
        fs = cluster.getFileSystem();
    }

    @AfterClass
    public static void stopHdfs()
    {
        cluster.shutdown();
    }

    /**
     * With this template, table QASOURCE.DELETE resolves to the directory /ogg/QASOURCE.DELETE; a
     * null tempSuffix is handed to the setter as it is, and init must return OK before any
     * execute.
     */
    private static HdfsEventHandler handler(String finalizeAction, String tempSuffix)
    {
        HdfsEventHandler handler = new HdfsEventHandler();
        handler.setPathMappingTemplate("/ogg/${fullyQualifiedTableName}");
        handler.setFinalizeAction(finalizeAction);
        handler.setTempSuffix(tempSuffix);
        assertEquals(Status.OK, handler.init(new DsConfiguration()));
        return handler;
    }

    /** The state of a data file that the upstream writer finished for the table: data.txt, split into name and suffix. */
    private EventState upStream(String table) throws Exception
    {
        File file = this.folder.newFile("data.txt");
        Files.write(file.toPath(), CONTENT.getBytes(StandardCharsets.UTF_8));
        Properties properties = new Properties();
        // Name and suffix are kept apart; the other tests expect the HDFS file to be named data,
        // without .txt.
        properties.setProperty("fw.datafiledir", file.getParent());
        properties.setProperty("fw.datafilename", "data");
        properties.setProperty("fw.suffix", ".txt");
        return new EventState(new TableName(table), properties, new OperationCountInfo());
    }

    private static EventState downStream()
    {
        // No table and no counts, only empty properties, which the handler fills and the tests
        // then read.
        return new EventState(null, new Properties(), null);
    }

    private static String read(String path) throws Exception
    {
        // try-with-resources closes the HDFS stream even when the read fails.
        try(FSDataInputStream in = fs.open(new Path(path))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void uploadsToTheResolvedDirectoryAndNameAndHandsThemOn() throws Exception
    {
        HdfsEventHandler handler = new HdfsEventHandler();
        // For QASOURCE.UPLOAD, ${schemaName} is QASOURCE and ${tableName} is UPLOAD, so the file
        // lands at /ogg/QASOURCE/UPLOAD.dsv.
        handler.setPathMappingTemplate("/ogg/${schemaName}");
        handler.setFileNameMappingTemplate("${tableName}.dsv");
        handler.setFinalizeAction("none");
        assertEquals(Status.OK, handler.init(new DsConfiguration()));
        EventState upStream = upStream("QASOURCE.UPLOAD");
        EventState downStream = downStream();

        assertEquals(Status.OK, handler.execute(upStream, downStream));
        assertEquals(Status.OK, handler.successCallback(upStream, downStream));

        assertEquals(CONTENT, read("/ogg/QASOURCE/UPLOAD.dsv"));
        // Downstream must describe the HDFS copy: its directory, its resolved name, location HDFS,
        // and no separate suffix because the name template already carries .dsv.
        Properties properties = downStream.getProperties();
        assertEquals("/ogg/QASOURCE", properties.getProperty("fw.datafiledir"));
        assertEquals("UPLOAD.dsv", properties.getProperty("fw.datafilename"));
        assertEquals("HDFS", properties.getProperty("fw.location"));
        assertEquals("true", properties.getProperty("eh.success"));
        assertNull(properties.getProperty("fw.suffix"));
    }

    @Test
    public void finalizeDeleteRemovesTheHdfsFile() throws Exception
    {
        HdfsEventHandler handler = handler("delete", null);
        EventState upStream = upStream("QASOURCE.DELETE");
        EventState downStream = downStream();

        assertEquals(Status.OK, handler.execute(upStream, downStream));
        assertTrue(fs.exists(new Path("/ogg/QASOURCE.DELETE/data")));
        assertEquals(Status.OK, handler.successCallback(upStream, downStream));
        // The delete action removes the uploaded HDFS file in successCallback, after execute
        // created it.
        assertFalse(fs.exists(new Path("/ogg/QASOURCE.DELETE/data")));
    }

    @Test
    public void finalizeRenameDropsTheTemporarySuffix() throws Exception
    {
        HdfsEventHandler handler = handler("rename", ".tmp");
        EventState upStream = upStream("QASOURCE.RENAME");
        EventState downStream = downStream();

        assertEquals(Status.OK, handler.execute(upStream, downStream));
        // With suffix .tmp, execute uploads under data.tmp and only successCallback renames it to
        // data.
        assertEquals(CONTENT, read("/ogg/QASOURCE.RENAME/data.tmp"));
        assertEquals(Status.OK, handler.successCallback(upStream, downStream));
        assertEquals(CONTENT, read("/ogg/QASOURCE.RENAME/data"));
        assertFalse(fs.exists(new Path("/ogg/QASOURCE.RENAME/data.tmp")));

        // The same file once more: its final name is taken, so HDFS refuses the rename.
        assertEquals(Status.OK, handler.execute(upStream, downStream));
        // The repeated execute still returns OK, so the clash shows only when the rename runs.
        assertEquals(Status.ABEND, handler.successCallback(upStream, downStream));
    }

    @Test
    public void failureCallbackRemovesTheUploadedFile() throws Exception
    {
        HdfsEventHandler handler = handler("none", null);
        EventState upStream = upStream("QASOURCE.FAILURE");
        EventState downStream = downStream();

        assertEquals(Status.OK, handler.execute(upStream, downStream));
        assertTrue(fs.exists(new Path("/ogg/QASOURCE.FAILURE/data")));
        // failureCallback returns nothing, so its only observable effect is the removal of the
        // file.
        handler.failureCallback(upStream, downStream);
        assertFalse(fs.exists(new Path("/ogg/QASOURCE.FAILURE/data")));
    }

    @Test
    public void executeAbendsForAFileNotOnLocalDiskOrMissing() throws Exception
    {
        HdfsEventHandler handler = handler("none", null);

        EventState upStream = upStream("QASOURCE.ERRORS");
        // fw.location HDFS marks the upstream file as not on local disk, which execute refuses.
        upStream.getProperties().setProperty("fw.location", "HDFS");
        assertEquals(Status.ABEND, handler.execute(upStream, downStream()));

        upStream.getProperties().remove("fw.location");
        upStream.getProperties().setProperty("fw.datafilename", "missing");
        // The local file missing.txt does not exist.
        assertEquals(Status.ABEND, handler.execute(upStream, downStream()));
        // Neither failed execute created the table's directory, so nothing reached HDFS.
        assertFalse(fs.exists(new Path("/ogg/QASOURCE.ERRORS")));
    }

    @Test
    public void configurationErrorsStopTheHandler()
    {
        // A handler without a path mapping template throws from init rather than returning ABEND.
        assertThrows(ConfigException.class, () -> new HdfsEventHandler().init(new DsConfiguration()));
        for(String action : new String[] { "move", "move-rename", "copy" }) {
            // The setter throws for each of these words, even though move and move-rename are
            // values of FWFinalizeAction.
            assertThrows(ConfigException.class, () -> new HdfsEventHandler().setFinalizeAction(action));
        }

        // A principal and keytab while Hadoop security is off: the login is not from the keytab.
        HdfsEventHandler handler = new HdfsEventHandler();
        handler.setPathMappingTemplate("/ogg/${fullyQualifiedTableName}");
        handler.setKerberosPrincipal("ogg@EXAMPLE.COM");
        handler.setKerberosKeytabFile("ogg.keytab");
        // Unlike the missing template, this login failure comes back as an ABEND status, not an
        // exception.
        assertEquals(Status.ABEND, handler.init(new DsConfiguration()));
    }
}
