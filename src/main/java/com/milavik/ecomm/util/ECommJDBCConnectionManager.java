/*
 * Opens one JDBC connection as soon as the object is built, by loading the named driver class and
 * calling its connect method with user and password properties, retrying on SQLException up to the
 * configured attempt count. The connection and a lazily created Statement are held in fields that
 * getStatement and close share; close releases both, and afterwards getConnection returns null.
 * Driver loading and connection failures are raised as DSTException with code 3, and debug mode
 * logs connect timing and closing.
 */
package com.milavik.ecomm.util;

import com.milavik.ecomm.error.DSTException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ECommJDBCConnectionManager {
    public static final String Header = "%PID%";

    private Connection con = null;
    private String jdbcDriver = null;
    private String jdbcURL = null;
    private String user = null;
    private String password = null;
    /**
     * With 0 or a negative count the connect loop never runs, so construction succeeds without
     * error but getConnection returns null.
     */
    private int connectionAttempts = 1;
    private Statement statement = null;
    private boolean debug = false;

    /**
     * @param jdbcDriver - jdbc driver
     * @param jdbcURL - jdbc database url
     * @param user -  database user
     * @param password - database user password
     * @param connectionAttempts - number of connection attempts
     * @param debug - dump statement information to stdout
     * @throws Exception if the driver cannot be loaded or the connection fails
     * 
     */
    public ECommJDBCConnectionManager(String jdbcDriver,
                                      String jdbcURL,
                                      String user,
                                      String password,
                                      int connectionAttempts,
                                      boolean debug)
                                      throws Exception  {
                                        
        setJdbcDriver(jdbcDriver);
        setJdbcURL(jdbcURL);
        setUser(user);
        setPassword(password);
        setConnectionAttempts(connectionAttempts);
        setDebug(debug);
        // The only connect happens here, so calling the setters later changes the stored values
        // but does not reconnect.
        connectToDatabase();
    }
    
    public void setConnectionAttempts(int attempts) {
        connectionAttempts = attempts;
    }

    public int getConnectionAttempts() {
        return connectionAttempts;
    }
    

    public void setJdbcDriver(String driver) {
        jdbcDriver = driver;
    }

    public String getJdbcDriver() {
        return jdbcDriver;
    }

    public void setJdbcURL(String url) {
        jdbcURL = url;
    }

    public String getJdbcURL() {
        return jdbcURL;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    private void setStatement(Statement statement) {
        this.statement = statement;
    }

    public Statement getStatement() {
        // The Statement is created once and reused. If creation fails, for example because the
        // connection is null, the error is logged and null is returned, so the next call tries
        // again.
        if (statement == null) {
            try {
                setStatement(getConnection().createStatement());
            } catch (Exception e) {
                FrameworkLogger.println("ECommJDBCCOnnectionManager - Exception caught in getStatement(): " + e);
            }
        }
        return statement;
    }

    public Connection getConnection() {
        return con;
    }

    private void setConnection(Connection con) {
        this.con = con;
    }
    
    public boolean getDebug()
    {
      return debug;
    }
    
    private void setDebug(boolean debug)
    {
      this.debug = debug;
    }

    private String getSQLErrorMessage( SQLException e)
    {
          StringBuffer sb = new StringBuffer(e.getMessage()).append(": ");
          
          // Appends each chained exception's message and then drops the final ": ", so messages
          // "A" and "B" become "A: B".
          while ((e=e.getNextException())!=null)
              sb.append(e.getMessage()).append(": ");
          sb.setLength(sb.length()-2);
          return sb.toString();
    }     
    
    public void close() throws SQLException {
        if(getDebug())
        {
          FrameworkLogger.println("ECommJDBCCOnnectionManager -Closing statement and connection");
        }
        // Each close has its own catch, so a failure closing the statement still lets the
        // connection close; a field is nulled only when its close succeeds.
        if (statement != null) {
            try {
                statement.close();
                statement = null;
            }
            catch (SQLException e) {
                FrameworkLogger.println("ECommJDBCCOnnectionManager -Exception caught closing statement" + e);
            }
        }
        if (getConnection() != null) {
            try {
                getConnection().close();
                setConnection(null);
            }
            catch (SQLException e) {
                FrameworkLogger.println("ECommJDBCCOnnectionManager -Exception caught closing connection" + e);
            }
        }
    }
    
    private void connectToDatabase() throws Exception{

        long connectStart = System.currentTimeMillis();
                
        Driver jdbcDriver = null;

        Properties props = new Properties();
            
        props.setProperty("user", getUser());
        props.setProperty("password", getPassword());
            
        // Get the JDBC driver class and create an instance of that class...
        int i = 0;

        try
              {
            // The driver is instantiated directly and connect is called on that instance, rather
            // than being looked up through DriverManager.
            jdbcDriver = (Driver) Class.forName(getJdbcDriver()).newInstance();
              }
              catch (java.lang.ClassNotFoundException e)
              {
                  FrameworkLogger.println("ECommJDBCConnectionManager.connectToDatabase() Class.forName( " + getJdbcDriver() + ") " + e);
                  throw new DSTException(3,"Database Driver not found: " + getJdbcDriver() );
              }
              catch (Exception e)
              {
                  FrameworkLogger.println("ECommJDBCCOnnectionManager.connectToDatabase() Class.forName( " + getJdbcDriver() + ") " + e);
                     throw new DSTException(3,"Database Driver: " + getJdbcDriver() + " Error: " + e.getMessage());
              }
        i = 0;
        // Connection attempts are repeated up to the configured number of attempts.
        while (i < connectionAttempts) {
            try {
                setConnection(jdbcDriver.connect(getJdbcURL(), props));
                // Driver.connect returns null when the driver does not accept the URL; that case
                // is reported as an error instead of leaving a null connection.
                if (getConnection() == null) {
                    throw new DSTException(3,"Unknown database connection failure for URL " + getJdbcURL());
                }
                break;
            }
            catch (SQLException sqle) {
                FrameworkLogger.println("ECommJDBCCOnnectionManager.connectToDatabase( ) " + sqle);
                // The pre-increment counts the current failure. With 3 attempts, failures at i=0
                // and i=1 are logged and retried immediately with no delay; the third failure sets
                // i to 3 and throws with that SQLException's text.
                if (++i >= connectionAttempts) {
                    throw new DSTException(3,"Unable to connect to database " + getJdbcURL() + ":" + sqle);
                }
            }
            finally {
                // Runs after every attempt, so in debug mode each log line shows the cumulative
                // time since the first attempt.
                if(getDebug()) {
                    FrameworkLogger.println("ECommJDBCCOnnectionManager - Time to get connection: " + (System.currentTimeMillis() - connectStart));
                }
            }
        }
    }
}
