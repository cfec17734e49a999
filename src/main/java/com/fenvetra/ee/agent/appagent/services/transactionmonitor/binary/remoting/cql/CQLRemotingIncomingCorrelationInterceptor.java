/*
 * Reads a correlation header appended to incoming CQL frame bodies and, when it is found, sets up
 * transaction correlation for the current request at method begin. The frame's body buffer is
 * queried entirely by reflection (readerIndex, writerIndex, getInt, getBytes). The trailer is
 * parsed backward from the writer index: first the tag, then the length, then the header bytes,
 * with each step checked to stay above the reader index. A missing tag, an out-of-range length or
 * a reflection failure leaves the request uncorrelated and is only logged. Per-thread reusable
 * arrays hold the reflective arguments and the header bytes, and nothing runs at method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Correlates incoming CQL requests by reading a correlation header from the end of the frame body.
 * The body ends with a magic tag, preceded by a 4 byte header length, preceded by the header itself.
 */
public class CQLRemotingIncomingCorrelationInterceptor extends AFastTrackedMethodInterceptor
{
    private static final int ID = FastInterceptorClassRegistry.Id.CQLRemotingIncomingCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.CQLRemotingIncomingCorrelationInterceptor";
    private static final String DESC = "entry.cassandra.remoting.correlation";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandra.CQLRemotingIncomingCorrelationInterceptor");

    /**
     * Argument type arrays for the reflective getInt(int) and getBytes(int, byte[], int, int)
     * calls; they are shared and never modified.
     */
    private static final Class<?>[] singleIntArgTypes = { int.class };
    private static final Class<?>[] getBytesArgTypes = { int.class,
        byte[].class,
        int.class,
        int.class };
    /**
     * Header lengths are accepted only strictly between MINIMUM_VALID_HEADER_LEN and
     * BASIC_SANITY_THRESHOLD, that is, 21 to 1023 bytes.
     */
    private static final int BASIC_SANITY_THRESHOLD = 1024;
    private static final int MINIMUM_VALID_HEADER_LEN = 20;
    private static final int MAXIMUM_VALID_HEADER_LEN = BASIC_SANITY_THRESHOLD;
    /**
     * 30,000 ms, after which the correlated request context is purged automatically.
     */
    private static final long CRC_TIMEOUT_MILLISECONDS = 30 * 1000l;

    /**
     * Per-thread argument arrays let each reflective call reuse the same array instead of
     * allocating one; their slots are overwritten before every use.
     */
    private static final ThreadLocal<Object[]> singleArgHolder = new ThreadLocal<Object[]>()
    {
        @Override
        protected Object[] initialValue()
        {
            return new Object[1];
        }
    };

    private static final ThreadLocal<Object[]> getBytesArgsHolder = new ThreadLocal<Object[]>()
    {
        @Override
        protected Object[] initialValue()
        {
            Object[] val = new Object[4];
            return val;
        }
    };

    /**
     * Per-thread header buffer that starts at 256 bytes and is grown by getCachedByteArray.
     */
    private static final ThreadLocal<byte[]>  headerByteArray = new ThreadLocal<byte[]>()
    {
        @Override
        protected byte[] initialValue()
        {
            return new byte[256];
        }
    };

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
        Object[] paramValues, int transformationId)
    {
        // The frame object is the third argument; a null body leaves channelBuffer null and the
        // request uncorrelated.
        Object frameObj = paramValues[2];
        Object channelBuffer = getChannelBuffer(frameObj);

        if(channelBuffer != null)
        {
            try
            {
                int readerIndex = (Integer)ReflectionUtility.invokeMethod(channelBuffer, "readerIndex");
                // writerIndex marks the end of the written data, so it serves as the total length
                // when locating the trailer.
                int dataLen = (Integer)ReflectionUtility.invokeMethod(channelBuffer, "writerIndex");

                // The tag is read as a 4-byte int at writerIndex - 6, which leaves 2 bytes after
                // it; for example, writerIndex 200 puts the tag at 194.
                int offset = dataLen - 6;

                if(offset > readerIndex)
                {
                    int potentialMagicTag = getIntValue(channelBuffer, offset);

                    // Compared against a fixed tag value; a failed read yields Integer.MIN_VALUE,
                    // which falls through to the no-tag branch.
                    if (potentialMagicTag == -1091568946)
                    {
                        logger.debug("Magic tag read, this buffer should be correlated.");
                        // Continuing the example, the length sits at 190.
                        offset -= 4;
                        if(offset > readerIndex)
                        {
                            // correlate only if the header length read after the magic tag is within bounds
                            int headerLen = getIntValue(channelBuffer, offset);
                            // Out-of-range lengths, including the Integer.MIN_VALUE returned on a
                            // failed read, are rejected here, which keeps the later getBytes call
                            // and buffer growth bounded.
                            if (headerLen > MINIMUM_VALID_HEADER_LEN &&
                                headerLen < BASIC_SANITY_THRESHOLD)
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("header length read: " + headerLen);
                                }
                                // With length 36 read at offset 190, the header starts at 154, and
                                // it is read only if 154 is still past readerIndex.
                                offset -= headerLen;
                                if(offset > readerIndex)
                                {
                                    String header = getHeader(channelBuffer, offset, headerLen);
                                    if(header != null)
                                    {
                                        if(logger.isDebugEnabled())
                                        {
                                            logger.debug("setting up correlation with " + header);
                                        }

                                        TransactionMonitor tm = TransactionMonitoringService.getTransactionMonitor();
                                        // Registers the header for correlation, then limits the
                                        // request context's lifetime so that it is purged after
                                        // CRC_TIMEOUT_MILLISECONDS.
                                        tm.setUpCorrelationSelfCleanup(CorrelationHeaders.create(header));
                                        IBTContext btContext = tm.getBTContext();
                                        btContext.getCurrentRequestContext().setAutoPurgeAfter(CRC_TIMEOUT_MILLISECONDS, btContext);
                                    }
                                    else
                                    {
                                        logger.debug("Skipping buffer, no header read.");
                                    }
                                }
                                else
                                {
                                    logger.debug("won't correlate, buffer length too small (can't read header).");
                                }
                            }
                            else if (logger.isDebugEnabled())
                            {
                                logger.debug("skipping buffer, header length out of bounds: " + headerLen);
                            }
                        }
                        else
                        {
                            logger.debug("won't correlate, buffer length too small (can't read header length).");
                        }
                    }
                    else
                    {
                        logger.debug("skipping buffer, no magic tag");
                    }
                }
                else
                {
                    logger.debug("won't correlate, buffer length too small (can't read magic tag).");
                }
            }
            catch (ReflectionException re)
            {
                // Reflection failures are logged only when isCached() is false, and they never
                // propagate into the intercepted method.
                if(!re.isCached())
                {
                    logger.error("A reflection error occurred while trying to get a correlation header.  This error was caught and handled: " + re);
                    logger.debug("Exception trace for error: ", re);
                }
            }
        }

        // No state is carried to method end; shouldCallOnMethodEnd returns false and
        // onMethodEndTracked is empty.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
        Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
    }

    private Object getChannelBuffer(Object frameObject)
    {
        Object result = null;
        try
        {
            // Reads the frame's body field directly; a reflection failure also leaves the result
            // null.
            result = ReflectionUtility.getField(frameObject, "body");
            if(result == null)
            {
                logger.debug("Unexpected null value for Frame body, will not correlate");
            }
        }
        catch (ReflectionException re)
        {
            if(!re.isCached())
            {
                logger.error("A reflection error occurred while trying to get a correlation header.  This error was caught and handled: " + re);
                logger.debug("Exception trace for error: ", re);
            }
        }
        return result;
    }

    private String getHeader(Object channelBuffer,
        int startIndex,
        int nBytes)
    {
        String result = null;
        try
        {
            Object[] getBytesArgs = getBytesArgsHolder.get();
            // A zero-filled array at least nBytes long; only its first nBytes are written and
            // decoded.
            byte[] cachedBuffer = getCachedByteArray(nBytes);
            // The four slots hold the start index, the destination array, destination offset 0 and
            // the byte count, in the order of getBytesArgTypes.
            getBytesArgs[0] = startIndex;
            getBytesArgs[1] = cachedBuffer;
            getBytesArgs[2] = 0;
            getBytesArgs[3] = nBytes;

            ReflectionUtility.invokeMethod(channelBuffer, "getBytes", getBytesArgTypes, getBytesArgs);
            // Only the first nBytes are decoded, so spare capacity in a larger cached array never
            // reaches the string; the result stays null if reflection fails.
            result = new String(cachedBuffer, 0, nBytes, "UTF-8");
        }
        catch (ReflectionException re)
        {
            if(!re.isCached())
            {
                logger.error("A reflection error occurred while trying to get a correlation header.  This error was caught and handled: " + re);
                logger.debug("Exception trace for error: ", re);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // should never happen.
        }

        return result;
    }

    private byte[] getCachedByteArray(int lengthNeeded)
    {
        byte[] result = headerByteArray.get();
        if(result.length < lengthNeeded)
        {
            // Grows to at least double the current size: a 256-byte array that needs 300 becomes
            // 512, while one that needs 600 becomes 600.
            result = new byte[Math.max(result.length * 2, lengthNeeded)];
            headerByteArray.set(result);
        }
        // Cleared on every call, including reuse without growth.
        Arrays.fill(result, (byte)0);
        return result;
    }

    private static int getIntValue(Object buffer,
        int index)
    {
        // Integer.MIN_VALUE is returned on reflection failure, and callers rely on it failing both
        // the tag comparison and the length bounds.
        int result = Integer.MIN_VALUE;
        Object[] args = singleArgHolder.get();
        // Reuses the calling thread's one-slot array, boxing the buffer index into it for
        // getInt(int).
        args[0] = index;
        try
        {
            result = (Integer)ReflectionUtility.invokeMethod(buffer, "getInt", singleIntArgTypes, args);
        }
        catch (ReflectionException re)
        {
            if(!re.isCached())
            {
                logger.error("A reflection error occurred while trying to correlate an incoming request.  This error was caught and handled: " + re);
                logger.debug("Exception trace for error: ", re);
            }
        }
        return result;
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return false;
    }

    public boolean shouldPassParamsToOnMethodBegin()
    {
        // Needed because onMethodBeginTracked reads the frame from paramValues.
        return true;
    }
}
