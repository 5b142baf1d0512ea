/*
 * Runs the library's DICOM clients against its own servers over loopback. Each test uses ports of
 * its own so that servers do not collide, and a 60-second timeout turns a hang into a failure.
 * Pictures go out through the Image I/O writer, with a peer or a StorageSCU as output, and come
 * back through the reader, which takes a StorageSCP, a received object or an iterator element as
 * input. The static listener and the waiting field are shared by the query-retrieve tests, and
 * cancelsAFind waits on the listener's monitor until waiting is set.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 9 to 13: this library's SCUs against its own SCPs, on 127.0.0.1.
 */
public class NetworkTest {
    private static InetAddress local;

    @BeforeClass
    public static void loopback() throws Exception {
        local = InetAddress.getByName("127.0.0.1");
    }

    /**
     * TESTSCU is the title that findGetAndMove later expects to see as the move originator.
     */
    private static PeerAE peer(int port) {
        return new PeerAE(local, port, "TESTSCU", "TESTSCP");
    }

    /**
     * Band 0 gets x * 7 + y; for the 32x24 byte picture the largest value is 31 * 7 + 23 = 240, so
     * it fits in a byte without wrapping.
     */
    private static BufferedImage picture(int type, int w, int h) {
        BufferedImage b = new BufferedImage(w, h, type);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.getRaster().setSample(x, y, 0, x * 7 + y);
        return b;
    }

    /**
     * Takes a fresh writer each time; the output can be a peer or a StorageSCU, and only the
     * modality is set in the metadata.
     */
    private static void send(Object output, String modality, BufferedImage image) throws IOException {
        DicomWriter w = (DicomWriter) ImageIO.getImageWritersByFormatName("dicom").next();
        w.setOutput(output);
        DicomMetadata md = new DicomMetadata();
        md.setModality(modality);
        w.write(md, new IIOImage(image, null, null), null);
    }

    private static void assertReceived(String modality, BufferedImage sent, DicomReader r)
        throws IOException {
        assertEquals(modality, r.getDicomMetadata().getAttributeString(Tag.Modality));
        BufferedImage bi = r.read(0);
        assertEquals(sent.getWidth(), bi.getWidth());
        for (int x = 0; x < sent.getWidth(); x++)
            assertEquals(sent.getRaster().getSample(x, 1, 0), bi.getRaster().getSample(x, 1, 0));
    }

    @Test(timeout = 60000)
    public void answersEcho() throws Exception {
        StorageSCP scp = new StorageSCP(11401);
        scp.start();
        Association a = new Association(peer(11401), new AbstractSyntax[] {
            new AbstractSyntax(1, "1.2.840.10008.1.1", TransferSyntax.SUPPORTED_OUTPUT_UIDLIST) }, false);
        // Builds a C-ECHO request by hand: the verification SOP class UID, command field 0x0030,
        // message id 7, and data set type 0x0101 for no data set.
        DataSet cmd = new DataSet();
        cmd.add(0x00000002, "1.2.840.10008.1.1");
        cmd.add(0x00000100, 0x0030);
        cmd.add(0x00000110, 7);
        cmd.add(0x00000800, 0x0101);
        // The group length goes in last, since getLength counts only the elements already added.
        cmd.add(0x00000000, cmd.getLength());
        a.sendMessage("1.2.840.10008.1.1", cmd, null, true);
        DataSet rsp = a.receiveMessage().command;
        a.release();
        scp.stop();
        // The answer must be the echo response, name message id 7 as the one answered, and carry
        // status 0.
        assertEquals(0x8030, rsp.findInt(0x00000100));
        assertEquals(7, rsp.findInt(0x00000120));
        assertEquals(0, rsp.findInt(0x00000900));
    }

    @Test(timeout = 60000)
    public void storesToAStorageSCP() throws Exception {
        final StorageSCP scp = new StorageSCP(11402);
        scp.start();
        // large enough to take several PDUs
        final BufferedImage ct = picture(BufferedImage.TYPE_USHORT_GRAY, 200, 150);
        final BufferedImage mr = picture(BufferedImage.TYPE_BYTE_GRAY, Samples.W, Samples.H);
        // Anonymous threads can capture only final locals, so the sender's exception is kept in a
        // one-element array and rethrown on the test thread after the join.
        final IOException[] failure = new IOException[1];
        Thread sender = new Thread() {
            public void run() {
                try {
                    send(peer(11402), "CT", ct);
                    send(new StorageSCU(peer(11402)), "MR", mr);
                } catch (IOException e) {
                    failure[0] = e;
                }
            }
        };
        sender.start();
        DicomReader r = (DicomReader) ImageIO.getImageReadersByFormatName("dicom").next();
        // The StorageSCP itself serves as input for the first object; the sender sends CT before
        // MR on one thread, so the order of the checks holds.
        r.setInput(scp);
        assertReceived("CT", ct, r);
        r.setInput(scp.receiveObject());
        assertReceived("MR", mr, r);
        sender.join();
        scp.stop();
        if (failure[0] != null)
            throw failure[0];

        final ArrayList received = new ArrayList();
        // The callback adds under the list's lock and then notifies, and the test waits in a loop,
        // so an object that arrives before the wait is not missed.
        StorageSCP listening = new StorageSCP(11403, new StorageSCPListener() {
            public void objectReceived(ReceivedObject ro) {
                synchronized (received) {
                    received.add(ro);
                    received.notifyAll();
                }
            }
        });
        listening.start();
        // a second SCP on the port is refused, and stopping it leaves the first one answering
        StorageSCP refused = new StorageSCP(11403);
        try {
            refused.start();
            fail();
        } catch (IllegalStateException e) {
        }
        refused.stop();
        send(peer(11403), "MR", mr);
        synchronized (received) {
            while (received.isEmpty())
                received.wait();
        }
        listening.stop();
        r.setInput(received.get(0));
        assertReceived("MR", mr, r);
    }

    @Test(timeout = 60000)
    public void storeFailures() throws Exception {
        BufferedImage image = picture(BufferedImage.TYPE_BYTE_GRAY, 8, 8);
        try {
            send(peer(11409), "CT", image); // nothing listens there
            fail();
        } catch (IOException e) {
        }
        StorageSCP scp = new StorageSCP(11404);
        scp.start();
        DicomWriter w = (DicomWriter) ImageIO.getImageWritersByFormatName("dicom").next();
        w.setOutput(peer(11404));
        DicomMetadata md = new DicomMetadata();
        md.setSOPClass("1.2.3.4"); // a SOP class that the StorageSCP does not accept
        try {
            w.write(md, new IIOImage(image, null, null), null);
            fail();
        } catch (DicomException e) {
            // The SOP class is refused during negotiation, and the message must say so; the
            // finally stops the SCP even when the assertion fails.
            assertTrue(e.getMessage(), e.getMessage().indexOf("abstract syntax not supported") >= 0);
        } finally {
            scp.stop();
        }
    }

    @Test(timeout = 60000)
    public void releaseResponseOutOfTurnAbortsTheAssociation() throws Exception {
        // The test plays the SCP itself on a raw socket so that it can send PDUs out of turn.
        ServerSocket ss = new ServerSocket(11410, 1, local);
        Association a = new Association(peer(11410), new AbstractSyntax[] {
            new AbstractSyntax(1, "1.2.840.10008.1.1", TransferSyntax.SUPPORTED_OUTPUT_UIDLIST) }, false);
        Socket s = ss.accept();
        DataInputStream in = new DataInputStream(s.getInputStream());
        // A PDU header is a type byte, a reserved byte and a four-byte length; the short consumes
        // the first two, and the int gives the size of the body read next.
        in.readShort();
        byte[] rq = new byte[in.readInt()];
        in.readFully(rq);
        // The body is parsed as an associate request (type 1) and answered with an accept (type 2)
        // that reuses its titles and syntaxes.
        PDU.AssociateRqAc ac = (PDU.AssociateRqAc) PDU.create((byte) 1, rq, rq.length);
        new PDU.AssociateRqAc((byte) 2, ac.calledAE, ac.callingAE, ac.syntaxes, 0).send(s.getOutputStream());
        // an A-RELEASE-RP that no A-RELEASE-RQ asked for is answered with an A-ABORT
        new PDU.AssociateRjReleaseRqReleaseRpAbort((byte) 6, 0, 0, 0).send(s.getOutputStream());
        // The next byte the client sends must be PDU type 7.
        assertEquals(7, in.read());
        s.close();
        ss.close();
        a.release(); // returns once the peer has closed
    }

    /** The query that waits for a cancel. */
    private static QueryRetrieveSCP.Operation waiting;

    /** Answers two studies, or waits for a cancel; retrieves two sample files. */
    private static final QueryRetrieveSCPListener LISTENER = new QueryRetrieveSCPListener() {
        public boolean supportsSyntax(String uid) {
            return true;
        }

        public void queryReceived(final QueryRetrieveSCP.Operation op) {
            // The answer runs on a thread of its own so that the callback returns at once; errors
            // are only printed, so a failure shows up on the client side.
            new Thread() {
                public void run() {
                    try {
                        // A patient id of WAIT marks the query that cancelsAFind cancels. The
                        // operation is published under the listener's lock and then polled for a
                        // cancel up to 200 times at 50 ms, about 10 seconds. It is answered with
                        // status 0xfe00 if canceled and 0 if not.
                        if ("WAIT".equals(op.identifier.ds.findString(0x00100020))) {
                            synchronized (LISTENER) {
                                waiting = op;
                                LISTENER.notifyAll();
                            }
                            for (int i = 0; i < 200 && !op.isCanceled(); i++)
                                Thread.sleep(50);
                            op.sendQueryResponse(op.isCanceled() ? 0xfe00 : 0, null);
                            return;
                        }
                        for (int i = 1; i <= 2; i++) {
                            DataSet ds = new DataSet();
                            ds.add(0x00080052, "STUDY");
                            ds.add(0x0020000D, "1.2.3." + i);
                            ds.add(0x00100010, "Doe^" + i);
                            op.sendQueryResponsePending(new Identifier(op.identifier.getModel(), ds));
                        }
                        op.sendQueryResponseFinal();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        public void retrieveReceived(final QueryRetrieveSCP.Operation op) {
            new Thread() {
                public void run() {
                    try {
                        DicomWriter w = (DicomWriter) ImageIO.getImageWritersByFormatName("dicom").next();
                        w.setOutput(op);
                        String[] files = { "gray8.dcm", "gray12.dcm" };
                        for (int i = 0; i < files.length; i++) {
                            // Each file is preceded by a pending response with the count still to
                            // go, 2 then 1, and is written with the sample's own stream metadata
                            // and decoded pixels.
                            op.sendRetrieveResponsePending(files.length - i);
                            DicomReader r = Samples.reader(files[i]);
                            w.write(r.getStreamMetadata(), new IIOImage(r.read(0), null, null), null);
                        }
                        op.sendRetrieveResponseFinal();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    };

    private static Identifier study() {
        DataSet keys = new DataSet();
        keys.add(0x00080052, "STUDY");
        keys.add(0x0020000D, "1.2.3.1");
        return new Identifier(1, keys);
    }

    @Test(timeout = 60000)
    public void findGetAndMove() throws Exception {
        QueryRetrieveSCP scp = new QueryRetrieveSCP(LISTENER, 11405);
        // DEST must be in the SCP's registry so that a move can resolve it to port 11406; NOWHERE
        // is not registered, which the end of the test relies on.
        scp.getServer().getAERegistry().registerAE("DEST", local, 11406);
        scp.start();
        final String[] originator = new String[1];
        StorageSCP destination = new StorageSCP(11406) {
            // Records the Move Originator AE title (0000,1030) of each command before the normal
            // handling.
            void messageReceived(Association a, ReceivedMessage m) throws IOException {
                originator[0] = m.command.findString(0x00001030);
                super.messageReceived(a, m);
            }
        };
        destination.start();
        QueryRetrieveSCU scu = new QueryRetrieveSCU(peer(11405));
        try {
            DataSet keys = new DataSet();
            keys.add(0x00080052, "STUDY");
            keys.add(0x0020000D, null);
            keys.add(0x00100010, null);
            Iterator found = scu.find(new Identifier(1, keys));
            for (int i = 1; i <= 2; i++) {
                Identifier id = (Identifier) found.next();
                assertEquals(1, id.getModel());
                assertEquals("1.2.3." + i, id.ds.findString(0x0020000D));
                assertEquals("Doe^" + i, id.ds.findString(0x00100010));
            }
            assertTrue(!found.hasNext());

            Samples.Pixel[] pixels = { Samples.GRAY8, Samples.GRAY12 };
            // The retrieved objects come in the order retrieveReceived writes them, gray8 then
            // gray12, so pixels[i] matches.
            Iterator got = scu.get(study());
            DicomReader r = (DicomReader) ImageIO.getImageReadersByFormatName("dicom").next();
            for (int i = 0; i < 2; i++) {
                r.setInput(got.next());
                Samples.assertPixels("get " + i, r.read(0).getRaster(), pixels[i]);
            }
            assertTrue(!got.hasNext());

            // The move sends the objects to the destination SCP, and the test reads them there
            // through receiveObject.
            scu.move(study(), "DEST");
            for (int i = 0; i < 2; i++) {
                r.setInput(destination.receiveObject());
                Samples.assertPixels("move " + i, r.read(0).getRaster(), pixels[i]);
            }
            assertEquals("TESTSCU", originator[0]);
            try {
                scu.move(study(), "NOWHERE");
                fail();
            } catch (DicomException e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf("Move Destination unknown") >= 0);
            }
        } finally {
            scu.close();
            scp.stop();
            destination.stop();
        }
    }

    @Test(timeout = 60000)
    public void cancelsAFind() throws Exception {
        QueryRetrieveSCP scp = new QueryRetrieveSCP(LISTENER, 11407);
        scp.start();
        // an answered find on another association, still open, with the same message id, whose
        // operation is then collected
        QueryRetrieveSCU first = new QueryRetrieveSCU(peer(11407));
        first.find(study());
        for (int i = 0; i < 3; i++) {
            // Several collections with pauses give the first find's operation the chance to be
            // collected before the second find starts.
            System.gc();
            Thread.sleep(100);
        }
        final QueryRetrieveSCU scu = new QueryRetrieveSCU(peer(11407));
        final Exception[] result = new Exception[1];
        Thread finder = new Thread() {
            public void run() {
                DataSet keys = new DataSet();
                keys.add(0x00080052, "PATIENT");
                keys.add(0x00100020, "WAIT");
                try {
                    scu.find(new Identifier(0, keys));
                } catch (Exception e) {
                    result[0] = e;
                }
            }
        };
        finder.start();
        // Waits until the listener has published the WAIT query; the loop covers a notify that
        // came before the wait.
        synchronized (LISTENER) {
            while (waiting == null)
                LISTENER.wait();
        }
        // Builds a C-CANCEL request by hand: command field 0x0FFF, no data set, and the group
        // length last. It is sent with the find SOP class UID of model 0, the model the finder
        // uses.
        DataSet cancel = new DataSet();
        cancel.add(0x00000100, 0x0FFF);
        cancel.add(0x00000120, 1); // the find, first message of the association
        cancel.add(0x00000800, 0x0101);
        cancel.add(0x00000000, cancel.getLength());
        scu.association.sendMessage(Identifier.FIND_UID[0], cancel, null, true);
        finder.join();
        scu.close();
        first.close();
        scp.stop();
        // The server side must see the cancel, and the blocked find must end with a DicomException
        // that mentions Canceled.
        assertTrue(waiting.isCanceled());
        assertTrue(String.valueOf(result[0]), result[0] instanceof DicomException &&
                   result[0].getMessage().indexOf("Canceled") >= 0);
    }
}
