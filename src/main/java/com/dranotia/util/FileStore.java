/*
 * Moves file contents in chunks between local files and a remote object called "fileStore",
 * reached through the conduit. Each operation first calls initTransaction, which starts a put or
 * get transaction and records the chunk size the server returns. It also resets the shared
 * _transactionIdMap to hold only the new transaction id. That map is then sent with every putNext
 * or getNext call, so one instance tracks one transaction at a time.
 */
package com.dranotia.util;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.StringElem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class FileStore {
    private OutputConduit _conduit;
    private MapElem _transactionIdMap = new MapElem();
    private int _transferSize;

    public FileStore(OutputConduit conduit) {
        _conduit = conduit;

    }

    public void putFile(File file, String fileName) throws IOException, MethodException {
        int xferSize;
        long remainingDataLen;
        long totalBytesSent = 0;
        byte data[];
        FileInputStream in = null;

        try {
            initTransaction(fileName, "startPutTransaction");
            remainingDataLen = file.length();
            in = new FileInputStream(file);

            while (totalBytesSent < remainingDataLen) {
                // Chunks never exceed _transferSize: a 10000-byte file with a size of 4096 goes
                // out as 4096, 4096 and 1808 bytes in three putNext calls, and an empty file sends
                // none.
                xferSize = Math.min(_transferSize, (int)(remainingDataLen - totalBytesSent));
                data = new byte[xferSize];
                in.read(data);
                _transactionIdMap.addChild("data", new ObjectElem(data));
                totalBytesSent += xferSize;
                execute("putNext", _transactionIdMap);
            }
        } finally {
            IOUtils.closeQuietly(in);
            in = null;
        }
    }

    public byte[] getFile(String fileName) throws MethodException {
        initTransaction(fileName, "startGetTransaction");

        byte data[] = null;
        byte newData[] = new byte[0];

        // Reading stops at the first chunk shorter than _transferSize, so a file whose length is
        // an exact multiple of it ends only with a further, shorter chunk.
        do {
            data = (byte[])execute("getNext", _transactionIdMap).objectValue();
            byte tmpArray[] = newData;
            // Each chunk grows the result by allocating a new array and copying the old bytes,
            // then the new ones.
            newData = new byte[tmpArray.length + data.length];

            for (int i = 0; i < tmpArray.length; i++) {
                newData[i] = tmpArray[i];
            }

            for (int i = 0; i < data.length; i++) {
                newData[tmpArray.length + i] = data[i];
            }
        } while (data.length == _transferSize);

        return newData;
    }

    public void copyFile(String fileName, File file) throws IOException, MethodException {
        BufferedOutputStream bw = null;

        try {
            initTransaction(fileName, "startGetTransaction");

            String filePath = file.getCanonicalPath();
            bw = new BufferedOutputStream(new FileOutputStream(filePath));

            byte data[] = null;

            do {
                data = (byte[])execute("getNext", _transactionIdMap).objectValue();

                for (int i = 0; i < data.length; i++) {
                    bw.write(data[i]);
                }
            } while (data.length == _transferSize);
            // Closing here lets flush errors surface as an IOException; closeQuietly below only
            // handles paths that threw earlier.
            bw.close();
        } finally {
            IOUtils.closeQuietly(bw);
            bw = null;
        }
    }

    public void deleteFile(String fileName) throws MethodException {
        // Unlike the other calls, this one passes the bare file name rather than a map.
        execute("deleteFile", new StringElem(fileName));
    }

    private void initTransaction(String fileName, String transactionType) throws MethodException {
        MapElem args = new MapElem();
        args.addChild("fileName", new StringElem(fileName));
        Element transactionArgs = execute(transactionType, args);

        _transferSize = transactionArgs.getChild("transferSize").intValue();
        // Drops the previous transaction id and any leftover data entry before the new id is
        // added.
        _transactionIdMap.removeChildren();
        _transactionIdMap.addChild("transactionId", transactionArgs.getChild("transactionId"));
    }

    private Element execute(String method, Element argsMap) throws MethodException {
        ListElem argsList = new ListElem();
        argsList.add(argsMap);
        return _conduit.callMethod("fileStore", method, argsList);
    }
}
