package com.sap.bc.krn.enqu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * class for enqueue client logging
 */

public class EnquLog {
    private File logFile;
    private FileOutputStream fos;

    public EnquLog(){
        super();
    }
    
    
    /**
     * Synchronized so concurrent callers do not interleave lines. Every call opens
     * log/enqueClient.log under user.dir in append mode and closes it again. Failures are printed
     * to stdout and never thrown.
     */
    public synchronized void writeLineInLog(String aLogLine){
        // A null or empty line is ignored after printing an error.
        if ((aLogLine == null) ||
            (aLogLine.length() <= 0))
        {
            System.out.println("ERROR in EnquLog.writeLineInLog: Invalid string to write in enqueue log file! -> IGNORE");
            return;
        }
        //create log file (if not exist)
        String filePath = System.getProperty("user.dir");
        String logPath = filePath+"/log/";
        File logDir = new File(logPath);
        if (!logDir.exists()){
            // mkdir creates only the last directory level, and its result is not checked.
            logDir.mkdir();
        }
        logFile = new File(logPath+"enqueClient.log");
        if (!logFile.exists()){
            try{
                logFile.createNewFile();
            }catch (IOException IOE){
                System.out.println("ERROR in EnquLog.writeInLog: enqueue log file creation not possible! -> IGNORE");
            }
        }
        //create FileOutputStream for writing in the enqueue log file
        try{
            // Append mode keeps the lines already in the file.
            fos = new FileOutputStream(logFile, true);
        }catch (FileNotFoundException FNFE){
            System.out.println("ERROR in EnquLog.writeInLog: FileOutputStream creation for enqueue log file not possible! -> IGNORE");
            return;
        }          
        //create log line
        String lineToLog = this.createLine(aLogLine);
        //write in enqueue log file
        try{
            // getBytes uses the platform default charset.
            fos.write(lineToLog.getBytes());
            fos.flush();            
        }
        catch(IOException IOE){
            System.out.println("ERROR in EnquLog.writeLineInLog: Writing in enqueue log file not possible! -> IGNORE");
        }
        finally{
            try{
                fos.close();
            }catch(IOException IOE){
                System.out.println("ERROR in EnquLog.writeLineInLog: Closing the enqueue log file not possible! -> IGNORE");
            }
        }

    }
    
    /**
     * Line format: Date.toString(), ": ", thread name, ": ", text, then the platform line
     * separator.
     */
    private String createLine(String aLogLine){
        StringBuffer buff = new StringBuffer();
        String separator = "";
        long currentTimeMillis = System.currentTimeMillis();
        buff.append(new Date(currentTimeMillis).toString());
        buff.append(": ");
        buff.append(Thread.currentThread().getName());
        buff.append(": ");
        buff.append(aLogLine);        
        buff.append(System.getProperty("line.separator"));
        return buff.toString();
    }     
}
