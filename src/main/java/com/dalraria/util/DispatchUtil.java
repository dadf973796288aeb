/*
 * Drives a native command-line tool, "dispatch", to switch packet capture on and off, collect a
 * diagnostic dump and gather capture and log files into a "diagnosis" folder under the app's
 * external files directory. execDispatch is the single path to the tool: it picks the binary for
 * the running Android version, runs it with at most one argument and returns its stdout followed
 * by its stderr as text. startPcap and stopPcap send enable/disable commands, and stopPcap then
 * moves or copies the files the tool wrote in internal storage into the diagnosis folder.
 * saveDispatchToFile runs a fixed list of queries plus ones derived from two list commands and
 * writes all output to one file. clearLog deletes the files that the other methods place in the
 * diagnosis folder.
 */
package com.dalraria.util;

import android.content.Context;
import android.os.Build;

import app.ui.util.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DispatchUtil {
    public static void clearLog(Context ctx) {
        // Names cover the two dispatch dump files plus every file copyPcap can place in the
        // diagnosis folder, so one call removes the results of a previous session.
        String[] clearList = {
                "dispatchStart.log",
                "dispatchEnd.log",
                "lan0.pcap",
                "wan0.pcap",
                "lan1.pcap",
                "wan1.pcap",
                "dplan0.pcap",
                "dpwan0.pcap",
                "dplan1.pcap",
                "dpwan1.pcap",

                "apagent.log",
                "apagent.log.0",
                "apagent.log.1",
                "apagent.log.2",
                "apagent.log.3",
                "lw_datapath.log",
                "lw_datapath.log.0",
                "lw_datapath.log.1",
                "lw_datapath.log.2",
                "lw_datapath.log.3"
        };
        String logPath = ctx.getExternalFilesDir(null) + "/diagnosis/";
        for (int i = 0; i < clearList.length; i++) {
            File lastPcapFile = new File(logPath + clearList[i]);
            // A missing file is skipped, and a failed delete is only logged, so the loop always
            // tries every name.
            if (!lastPcapFile.exists()) {
                continue;
            }
            boolean isDelete = lastPcapFile.delete();
            if (!isDelete) {
                LogUtil.e("Failed to delete " + clearList[i]);
            }
        }
    }

    public static void startPcap(Context ctx) {
        // Engine capture is enabled through the engine command with argument "engine=0 1";
        // datapath capture uses its own command with value 1.
        execDispatch("set_appex_pcapEnable/engine=0 1", ctx);
        execDispatch("set_dp_pcap/1", ctx);
    }

    public static void stopPcap(Context ctx) {
        // Both captures are disabled before copyPcap runs, so the copy picks up the files left
        // from the finished capture.
        execDispatch("set_appex_pcapEnable/engine=0 0", ctx);
        execDispatch("set_dp_pcap/0", ctx);
        //copy pcap file to diagnosis dir
        copyPcap(ctx);
    }

    private static void copyPcap(Context ctx) {
        // Engine captures are read from the "0" subfolder of internal files, while datapath
        // captures and the agent/datapath logs come from the files directory itself.
        String pcapPath0 = ctx.getFilesDir().getAbsolutePath() + "/0/";
        String pcapPath1 = ctx.getFilesDir().getAbsolutePath() + "/";
        FileChannel in = null, out = null;
        String logPath = ctx.getExternalFilesDir(null) + "/diagnosis/";
        String[] pcaFileNames0 = {
                "lan0.pcap",
                "wan0.pcap",
                "lan1.pcap",
                "wan1.pcap"
        };
        String[] pcaFileNames1 = {
                "dplan0.pcap",
                "dpwan0.pcap",
                "dplan1.pcap",
                "dpwan1.pcap"
        };
        String[] logFileNames = {
                "apagent.log",
                "apagent.log.0",
                "apagent.log.1",
                "apagent.log.2",
                "apagent.log.3",
                "lw_datapath.log",
                "lw_datapath.log.0",
                "lw_datapath.log.1",
                "lw_datapath.log.2",
                "lw_datapath.log.3"
        };
        // The bound 4 matches the length of pcaFileNames0; it and the next loop must change
        // together with their arrays.
        for (int i = 0; i < 4; i++) {
            File fileSrc = new File(pcapPath0 + pcaFileNames0[i]);
            File fileDest = new File(logPath + pcaFileNames0[i]);
            if (!fileSrc.exists()) {
                continue;
            }
            try {
                in = new FileInputStream(fileSrc).getChannel();
                // FileOutputStream truncates an existing destination, and transferFrom writes from
                // position 0, so an older copy of the same name is replaced, not appended to.
                out = new FileOutputStream(fileDest).getChannel();
                out.transferFrom(in, 0, in.size());
                // Capture files are moved: the source is deleted only after a copy that threw no
                // exception, so a failed copy leaves it in place.
                boolean ret = fileSrc.delete();
                if (!ret) {
                    LogUtil.e("Failed to delete last pcap files");
                }
            } catch (IOException e) {
                LogUtil.e("Copy engine pcap exception: " + e.getMessage());
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    LogUtil.e("Close copy channel exception: " + e.getMessage());
                }
            }
        }

        for (int i = 0; i < 4; i++) {
            // Same move as the loop above, for the datapath capture names taken from the files
            // directory root.
            File fileSrc = new File(pcapPath1 + pcaFileNames1[i]);
            File fileDest = new File(logPath + pcaFileNames1[i]);
            if (!fileSrc.exists()) {
                continue;
            }
            try {
                in = new FileInputStream(fileSrc).getChannel();
                out = new FileOutputStream(fileDest).getChannel();
                out.transferFrom(in, 0, in.size());
                boolean ret = fileSrc.delete();
                if (!ret) {
                    LogUtil.e("Failed to delete last pcap files");
                }
            } catch (IOException e) {
                LogUtil.e("Copy engine pcap exception: " + e.getMessage());
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    LogUtil.e("Close copy channel exception: " + e.getMessage());
                }
            }
        }

        // Log files are copied but never deleted, so the originals stay where they are.
        for (int i = 0; i < logFileNames.length; i++) {
            File fileSrc = new File(pcapPath1 + logFileNames[i]);
            File fileDest = new File(logPath + logFileNames[i]);
            if (!fileSrc.exists()) {
                continue;
            }
            try {
                in = new FileInputStream(fileSrc).getChannel();
                out = new FileOutputStream(fileDest).getChannel();
                out.transferFrom(in, 0, in.size());
            } catch (IOException e) {
                LogUtil.e("Copy engine pcap exception: " + e.getMessage());
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    LogUtil.e("Close copy channel exception: " + e.getMessage());
                }
            }
        }
    }

    public static void saveDispatchToFile(Context ctx, String fileName) {
        // Any earlier file of this name is deleted and a fresh one created; if creation fails or
        // throws, nothing is run and nothing is written.
        String path = ctx.getExternalFilesDir(null) + "/diagnosis/" + fileName;
        File log = new File(path);
        if (log.exists()) {
            boolean ret = log.delete();
            if (!ret) {
                LogUtil.e("Failed to delete dispatch log");
            }
        }
        boolean useful = false;
        if (!log.exists()) {
            try {
                useful = log.createNewFile();
            } catch (IOException e) {
                LogUtil.e(e.getMessage());
            }
        }
        if (!useful) {
            return;
        }

        // The acs and ipset lists are fetched before the file is opened, because their output both
        // goes into the file and supplies the ids queried afterwards.
        String acsCmd = execDispatch("get_acs_cmd", ctx);
        List<String> acsIndex = new ArrayList<>();
        if (!acsCmd.equals("")) {
            String[] lines = acsCmd.split("\n");
            for (String l : lines) {
                if (l == null) {
                    continue;
                }
                // Only lines that split into exactly three fields give an id, e.g. "a 12 b" yields
                // "12"; a line with leading whitespace splits into four fields (the first empty)
                // and is skipped.
                String[] arr = l.split("\\s+"); //whitespace separated, the second field is the index
                if (arr.length == 3) {
                    acsIndex.add(arr[1].trim());
                }
            }
        }
        if (acsIndex.size() > 0) {
            // The first three-field line collected is dropped from the id list, so it is written
            // only as part of the raw listing and never queried by index.
            acsIndex.remove(0);
        }

        String ipsetCmd = execDispatch("get_ipset", ctx);
        List<String> ipsetIndex = new ArrayList<>();
        if (!ipsetCmd.equals("")) {
            String[] lines = ipsetCmd.split("\n");
            for (String l : lines) {
                if (l == null) {
                    continue;
                }
                // For each line holding "name", the text from "name" up to the next space is
                // taken, and the first five characters are skipped as the label and separator.
                if (l.indexOf("name") < 0) {
                    continue;
                }
                String nameCmd = l.substring(l.indexOf("name"));
                int end = nameCmd.indexOf(" ");
                // end must be at least 6 so at least one character follows the label; e.g.
                // "name:vpn1 type" gives end 9 and the id "vpn1", while "name: x" gives end 5 and
                // is skipped.
                if (end >= 6) {
                    ipsetIndex.add(nameCmd.substring(5, end).trim()); //just drop "name:"
                }
            }
        }

        try {
            Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(log), StandardCharsets.UTF_8));

            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
            String time = format.format(new Date());
            fw.write(time + " Begin diagnosis \n");
            // With no argument execDispatch keeps only the first stdout line and the first stderr
            // line of the bare run.
            fw.write(execDispatch("", ctx) + "\n");
            // Each fixed query is written as a header line with its name and a dash rule, followed
            // by the tool's output, in enum declaration order.
            for (EnumDispatchCmd c : EnumDispatchCmd.values()) {
                fw.write(c.toString() +
                        ":--------------------------------------------------------------------------------------------------\n");
                fw.write(execDispatch(c.toString(), ctx) + "\n");
            }
            for (EnumEngineCmd cmd : EnumEngineCmd.values()) {
                fw.write(cmd.toString()
                        + "/\"engine=0\":--------------------------------------------------------------------------------------------------\n");
                // Engine queries are sent with "/engine=0" appended to the constant's name.
                fw.write(execDispatch(cmd.toString() + "/engine=0", ctx) + "\n");
            }

            //acs
            fw.write("get_acs_cmd:--------------------------------------------------------------------------------------------------\n");
            fw.write(acsCmd + "\n");
            for (String id : acsIndex) {
                // A label echoing the query is written before each per-id output so every block in
                // the file can be matched to its command.
                fw.write("dispatch.exe get_acs_index/" + id + "\n");
                fw.write(execDispatch("get_acs_index/" + id, ctx) + "\n");
            }

            //ipset
            fw.write("get_ipset_cmd:--------------------------------------------------------------------------------------------------\n");
            fw.write(ipsetCmd + "\n");
            for (String id : ipsetIndex) {
                fw.write("dispatch.exe get_ipset/" + id + "\n");
                fw.write(execDispatch("get_ipset/" + id, ctx) + "\n");
            }

            fw.flush();
            fw.close();
        } catch (IOException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public static String execDispatch(String paramCmd, Context ctx) {
        InputStream errInput;
        InputStreamReader successStr;
        InputStreamReader errorStr;
        BufferedReader successBuff;
        BufferedReader errorBuff;
        StringBuilder success = new StringBuilder();
        try {
            String cmd = "";
            // From Android Q on the binary is the packaged native library "libdispatch.so";
            // earlier versions run "dispatch" from internal files.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cmd = ctx.getApplicationInfo().nativeLibraryDir + "/libdispatch.so";
            } else {
                cmd = ctx.getFilesDir().getAbsolutePath() + "/dispatch";
            }
            // An empty paramCmd starts the tool with no argument at all instead of passing an
            // empty string.
            String[] commandLine = paramCmd.isEmpty() ? new String[]{cmd} : new String[]{cmd, paramCmd};
            Process process = Runtime.getRuntime().exec(commandLine);
            errInput = process.getErrorStream();
            successStr = new InputStreamReader(process.getInputStream());
            errorStr = new InputStreamReader(errInput);
            successBuff = new BufferedReader(successStr);
            errorBuff = new BufferedReader(errorStr);

            String line;
            // stdout is read to its end before stderr is read, and both go into the same buffer,
            // so error lines always follow the normal output.
            while ((line = successBuff.readLine()) != null) {
                success.append(line).append("\n");
                if (paramCmd.equals("")) {
                    break;
                }
            }

            while ((line = errorBuff.readLine()) != null) {
                success.append(line).append("\n");
                if (paramCmd.equals("")) {
                    break;
                }
            }
            // Wait for the Process to finish, to avoid a zombie.
            process.waitFor();
            errorBuff.close();
            successBuff.close();
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
        // Any exception is only logged, so the caller gets whatever was read so far, or an empty
        // string if the process never started.
        return success.toString();
    }

    /**
     * Fixed queries for saveDispatchToFile; each constant's name is sent to the tool verbatim, so
     * renaming one changes the command run.
     */
    private enum EnumDispatchCmd {
        get_mem_usage,
        get_mempool_usage,
        get_ltt_cpe_tbl,
        get_ltt_pop_tbl,
        get_ltt_link_tbl,
        get_ltt_tunnels,
        get_ltt_cmd,
        get_ltt_labelswitch,
        get_ltt_halfconn,
        get_ltt_stats,
        get_ltt_diagnose,
        get_flow_table,
        get_policy_table,
        get_snat_table,
        get_dnat_table,
        get_dns_table,
        get_dns_proxy_table,
        get_lan_tbl,
        get_wan_tbl,
        get_wan_stats,
        get_rate_limit_table,
        get_lw_stats;
    }

    /**
     * Engine queries, run in declaration order; saveDispatchToFile adds the "/engine=0" suffix to
     * each name, so constants here must not include it.
     */
    private enum EnumEngineCmd {
        get_appex_wanKbps,
        get_appex_wanBurstBytes,
        get_appex_tcpAccEnable,
        get_appex_dataCompEnable,
        get_appex_voipAccEnable,
        get_appex_voipSkipPackets,
        get_appex_advAccEnable,
        get_appex_subnetAccEnable,
        get_appex_shaperEnable,
        get_appex_stats,
        get_appex_version,
        get_appex_hostFairTcpAccSessNum,
        get_appex_hostFairEnable,
        get_appex_wanInKbps,
        get_appex_wanInBurstBytes,
        get_appex_hostFairUdpSessNum,
        get_appex_wanRateAutoDetect,
        get_appex_cmd,
        get_appex_hostFairTcpActSessNum,
        get_appex_trackRandomLoss,
        get_appex_maxTxEnable,
        get_appex_conservMode,
        get_appex_engSysEnable,
        get_appex_srtt;
    }
}
