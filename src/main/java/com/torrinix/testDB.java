/*
 * Opens a user-chosen number of Derby network-client connections to the management_run database on
 * port 1527, holds them open until the user types y at the console, then closes every one and
 * exits. Console input drives both the connection count and the stop signal.
 */
package com.torrinix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class testDB{
  public static void main(String[] args) {
    List<Connection> connList = new ArrayList<>();
    try {
      // ** 注意 : 一定要先加上這一行 , 安裝driver
      Class.forName("org.apache.derby.jdbc.ClientDriver");
      
      System.out.print("create db connection count:");
      BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
      // A non-numeric entry throws NumberFormatException, which none of the catch blocks below
      // handle.
      int ConnCount = Integer.parseInt(br.readLine());
      
      // Zero or a negative count opens nothing; entering 3 opens three connections.
      while(ConnCount > 0) {
        // The host comes from the central.ip system property, or localhost when it is unset.
        Connection conn = DriverManager.getConnection("jdbc:derby://" + System.getProperty("central.ip", "localhost") + ":1527/management_run");
        connList.add(conn);
        ConnCount--;
      }
      
      String breakProgram = "N";
      // Only an exact lowercase "y" ends the wait; "Y" or " y" prompt again.
      do {
        System.out.print("key in y to stop program:");
        breakProgram = br.readLine();
      } while(breakProgram == null 
          || !breakProgram.equals("y"));
      
      
      
      Iterator<Connection> it = connList.iterator();
      while(it.hasNext()) {
        Connection conn = it.next();
        conn.close();
      }
      connList.clear();
      System.out.print("program is stoped");
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }
}
