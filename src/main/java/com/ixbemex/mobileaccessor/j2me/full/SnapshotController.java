/*
 * Wraps the camera and the matrix-code decoder for MainScreen, creating both in init with the
 * screen as their host. Before init, camera is null, so calibrate, takeSnapshot, startCamera and
 * stopCamera return -1, autoFocus returns -5, setAutoFocus does nothing and isAutoFocusSupported
 * is false. saveSnapshot crops a frame to a centred square and sizes a scaled buffer for the
 * decoder. It optionally dumps the frame through OutputFile and then decodes into a ResultBuffer.
 */
package com.ixbemex.mobileaccessor.j2me.full;

import java.io.IOException;

import unnamed.SpriteLayer;
import unnamed.MatrixCodeDecoder;
import unnamed.PixelImage;
import unnamed.Processor;
import unnamed.ResultBuffer;
import unnamed.SnapshotCamera;

public final class SnapshotController extends SpriteLayer
{
    private final MainScreen owner;
    private MatrixCodeDecoder decoder;
    private Processor camera;
    private boolean debugDump = false;
    
    public SnapshotController(MainScreen owner)
    {
        super(owner);
        this.owner = owner;
    }
    
    public final void init()
    {
        super.init();
        this.decoder = new MatrixCodeDecoder(this.owner);
        this.camera = SnapshotCamera.create(this.owner);
        // The autofocus setting is applied once the decoder and camera exist.
        setAutoFocus(getSession().getAutoFocus());
    }
    
    public final int calibrate()
    {
        if (this.camera == null)
            return -1;
        
        return this.camera.calibrate();
    }
    
    public final boolean isAutoFocusSupported()
    {
        if (this.camera == null)
            return false;
        
        if (this.camera.getAutoFocusSupport() == 1)
            return true;
        
        return false;
    }
    
    public final void setAutoFocus(byte flag)
    {
        if (this.camera == null)
            return;
        
        // Only a stored value of 1 turns autofocus on; every other byte turns it off.
        this.camera.setAutoFocus(flag == 1);
    }

    public final int autoFocus()
    {
        if (this.camera == null)
            return -5;
     
        return this.camera.autoFocus();
    }
    
    /**
     * Starts nothing itself: it returns 0 only when the camera exists and reports ready, and -2
     * when it exists but is not ready.
     */
    public final int startCamera()
    {
        if (this.camera == null)
            return -1;
        
        if (!this.camera.isReady())
            return -2;
        
        return 0;
    }
    
    public final int stopCamera()
    {
        if (this.camera == null)
            return -1;

        this.camera.stopPreview();
        return 0;
    }
    
    public final int takeSnapshot()
    {
        if (this.camera == null)
            return -1;
        
        return this.camera.takeSnapshot();
    }
    
    public final void toggleDebugDump()
    {
        this.debugDump = !this.debugDump;
    }
    
    public final void shutdown()
    {
        SnapshotCamera.destroy();
        super.shutdown();
    }

    protected final byte getType()
    {
        return 5;
    }

    /**
     * Synchronized because the decoder is shared: it is set up, used and released within one
     * call.
     */
    public final synchronized int saveSnapshot(PixelImage source, int scale)
    {
        int x, y, w, h;
        ResultBuffer result = new ResultBuffer();
        x = y = 0;
        w = source.getWidth();
        h = source.getHeight();
        // Crops the longer side to a centred square. A 640x480 frame gives x=80, y=0 and w=h=480;
        // a square frame keeps both offsets at 0.
        if (w > h) {
            x = (w - h) >> 1;
            w = h;
        } else {
            y = (h - w) >> 1;
            h = w;
        }
        // ((w-1)/scale)+1 is the ceiling of w/scale, so size never exceeds scale. With w=480 and
        // scale=176: 479/176=2, plus 1 gives 3, and 480/3=160. scale must be positive, or the
        // division throws ArithmeticException.
        int size = w / (((w - 1) / scale) + 1);
        PixelImage scaled = new PixelImage(size, size);
        System.gc();
        // The decoder receives the full frame size, the crop rectangle and the square target
        // buffer.
        this.decoder.init(source.getWidth(), source.getHeight(), x, y, w, h, scaled);
        // Writes the raw frame to the dump directory when debugging is on
        if (this.session.isDebugEnabled() && this.debugDump) {
            // The crop rectangle followed by the scaled size, written alongside the frame.
            int[] bounds = new int[6];
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = w;
            bounds[3] = h;
            bounds[4] = scaled.getWidth();
            bounds[5] = scaled.getHeight();
            String dir = this.owner.getDefaultFolder();
            String file = null;
            // No dump is written when no default folder is available.
            if (dir != null) {
                StringBuffer name = new StringBuffer(dir);
                name.append("j2me-");
                name.append(this.owner.getPlatformName());
                name.append('-');
                name.append(System.currentTimeMillis());
                name.append("-0.cvi");
                file = name.toString();

                OutputFile output = new OutputFile(file);
                try {
                    // Write failures are ignored. close in finally still closes the file.
                    source.sendFrame(output.openStream(), this.owner.getPlatformName(), bounds);
                } catch (IOException ex) {
                } finally {
                    output.close();
                }
            }
        }
        // An interrupted decode is ignored. The decoder is still released, and the method reports
        // 0 whatever the outcome.
        try {
            this.decoder.decode(source, 0, result);
        } catch (InterruptedException ex) {
        }
        this.decoder.release();
        return 0;
    }
}
