package org.welriro.jdbc;

import java.sql.SQLException;
import java.util.Arrays;

import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Opens a Spring XML context (the files given, else example-context.xml), starts
 * each pool, closes the context and prints the UCP manager's pools before and after.
 */
public class Example
{
  public static void main(String[] args) throws Exception {
    ConfigurableApplicationContext context = args.length > 0
        ? new FileSystemXmlApplicationContext(args)
        : new ClassPathXmlApplicationContext("example-context.xml");
    UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl
        .getUniversalConnectionPoolManager();

    connectAll(context);
    System.out.println("Pools before close: "
        + Arrays.toString(mgr.getConnectionPoolNames()));
    context.close();
    System.out.println("Pools after close: "
        + Arrays.toString(mgr.getConnectionPoolNames()));
  }

  /**
   * Takes one connection from every PoolDataSource bean, so that its pool
   * starts and registers with the JVM-wide manager.
   */
  static void connectAll(ApplicationContext context) throws SQLException {
    for (PoolDataSource ds : context.getBeansOfType(PoolDataSource.class).values()) {
      ds.getConnection().close();
    }
  }
}
