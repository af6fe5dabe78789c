/*
 * Command-line tool that replays a failed-records file, given as the first argument, into the
 * database. It initializes the collector from network.properties with the prefix stats.collector
 * and splits each line on commas. Each record is registered with the text "missed stats" and its
 * original timestamp. It exits with status 1 if setup or any record fails, and 0 otherwise.
 */
package ru.selrovan.smpp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class SQLStatisticsCollectorWithSourceAndMessageAndConnectionNameImport {

	public static void main(String[] argv) {

		boolean failed = false;
		try{
			SQLStatisticsCollectorWithSourceAndMessageAndConnectionName collector = new SQLStatisticsCollectorWithSourceAndMessageAndConnectionName();
			collector.init("network.properties", "stats.collector");
			BufferedReader br = 
				new BufferedReader(
						new InputStreamReader(
								new FileInputStream(new File(argv[0]))
						)
				);
			String line=null;
			while((line=br.readLine())!=null){
				// StringTokenizer skips empty fields, so an empty field shifts the later ones.
				// Token order matches writeToFile: date, millis, address, source, connection name,
				// direction. writeToFile writes no seventh token, so ussd_op stays null.
				StringTokenizer st = new StringTokenizer(line,",",false);
				String rdate=null;
				String time=null;
				String abonent=null;
				String source=null;
				String direction=null;
				String connector=null;
				String ussd_op=null;

				if(st.hasMoreTokens()){
					rdate = st.nextToken();
				}
				if(st.hasMoreTokens()){
					time = st.nextToken();
				}
				if(st.hasMoreTokens()){
					abonent = st.nextToken();
				}
				if(st.hasMoreTokens()){
					source = st.nextToken();
				}
				if(st.hasMoreTokens()){
					connector = st.nextToken();
				}
				if(st.hasMoreTokens()){
					direction = st.nextToken();
				}
				if(st.hasMoreTokens()){
					ussd_op = st.nextToken();
				}
				System.out.println(rdate+" , "+time+" , "+abonent+" , "+source+" , "+abonent+" , "+direction+" , "+connector+" , ");
				try{
					collector.registerMessage(abonent,source,direction, "missed stats", connector, ussd_op, time);
				} catch(SMPPException e){ // the line is written to the failed records file again
					e.printStackTrace();
					failed = true;
				}
			}
			// Commits the last inserts directly, since System.exit would end the commit thread
			// before its next commit.
			collector.con.commit();

		} catch(Exception e){
			e.printStackTrace();
			failed = true;
		}
		// Exiting explicitly also stops the commit thread. It is a non-daemon thread and would
		// otherwise keep the JVM running.
		System.exit(failed ? 1 : 0);
	}
}
