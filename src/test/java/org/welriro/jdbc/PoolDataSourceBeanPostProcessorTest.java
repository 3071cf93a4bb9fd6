/*
 * Checks that closing a Spring XML context removes pools from the JVM-wide UCP manager. Each
 * context test first starts its pools through Example.connectAll, then closes the context and
 * checks which pool names remain. A third test calls the post processor's destruction hook
 * directly on data sources the manager has never seen.
 */
package org.welriro.jdbc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PoolDataSourceBeanPostProcessorTest
{
  private static List<String> poolNames() throws Exception {
    return Arrays.asList(UniversalConnectionPoolManagerImpl
        .getUniversalConnectionPoolManager().getConnectionPoolNames());
  }

  private static void closeStartedContext(String location, String... pools)
      throws Exception
  {
    ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(location);
    Example.connectAll(context);
    // Pools register only once a connection is taken, so this guards the later assertFalse checks
    // against passing on pools that never started.
    assertTrue(poolNames().containsAll(Arrays.asList(pools)));
    context.close();
  }

  @Test
  public void closeDestroysEveryPoolWhenNoTargetIsSet() throws Exception {
    closeStartedContext("example-context.xml", "examplePoolA", "examplePoolB");
    assertFalse(poolNames().contains("examplePoolA"));
    assertFalse(poolNames().contains("examplePoolB"));
  }

  @Test
  public void closeDestroysOnlyTheTargetedPools() throws Exception {
    closeStartedContext("targeted-context.xml", "targetedPool", "otherPool");
    assertFalse(poolNames().contains("targetedPool"));
    assertTrue(poolNames().contains("otherPool"));
    // The manager is JVM-wide, so the surviving pool is destroyed by hand to keep it out of later
    // tests.
    UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager()
        .destroyConnectionPool("otherPool");
  }

  @Test
  public void poolsTheManagerDoesNotKnowAreSkipped() throws Exception {
    PoolDataSource unnamed = PoolDataSourceFactory.getPoolDataSource();
    PoolDataSource unregistered = PoolDataSourceFactory.getPoolDataSource();
    unregistered.setConnectionPoolName("unregisteredPool");

    PoolDataSourceBeanPostProcessor processor = new PoolDataSourceBeanPostProcessor();
    processor.getTargetDataSources().addAll(Arrays.asList(unnamed, unregistered));
    // There is no assertion: the test passes only if neither call throws.
    processor.postProcessBeforeDestruction(unnamed, "unnamed");
    processor.postProcessBeforeDestruction(unregistered, "unregistered");
  }
}
