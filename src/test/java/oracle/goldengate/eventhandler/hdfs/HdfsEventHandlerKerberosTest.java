package oracle.goldengate.eventhandler.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Kerberos login of init against a MiniKdc. Surefire runs each test class in a JVM of its own,
 * so the security settings made here reach no other test.
 */
public class HdfsEventHandlerKerberosTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void initLogsInFromTheKeytab() throws Exception
    {
        // The KDC keeps its working files in a fresh folder of this test's temporary folder, which
        // is removed after the test.
        MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), this.folder.newFolder());
        kdc.start();
        try {
            File keytab = new File(this.folder.getRoot(), "ogg.keytab");
            // Writes the keys of the new principal to the keytab that init will read.
            kdc.createPrincipal(keytab, "ogg");
            String principal = "ogg@" + kdc.getRealm();
            // Turns Hadoop security on for the new Configuration() of HdfsFileLoader.
            Configuration.addDefaultResource("kerberos-site.xml");

            HdfsEventHandler handler = new HdfsEventHandler();
            handler.setPathMappingTemplate("/ogg/${fullyQualifiedTableName}");
            handler.setKerberosPrincipal(principal);
            handler.setKerberosKeytabFile(keytab.getPath());
            // Must run after addDefaultResource: init builds its Configuration then, and with
            // security off the keytab login is not made and init abends.
            assertEquals(Status.OK, handler.init(new DsConfiguration()));

            // The current user is the one init logged in, not the user running the JVM.
            UserGroupInformation user = UserGroupInformation.getCurrentUser();
            assertEquals(principal, user.getUserName());
            assertTrue(user.isFromKeytab());
        }
        finally {
            // In finally so the KDC stops even when an assertion fails.
            kdc.stop();
        }
    }
}
