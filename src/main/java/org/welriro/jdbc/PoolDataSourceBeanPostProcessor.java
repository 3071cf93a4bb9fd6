package org.welriro.jdbc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * <p>
 * Post processor which automatically destroys any UCP connection pools managed
 * by the JVM wide {@link UniversalConnectionPoolManagerImpl} when the bean
 * {@link ApplicationContext} destroyed.
 * </p>
 * <p>
 * Be <strong>sure</strong> to define a DataSource or EntityManagerFactory
 * definition which defines a {@link PoolDataSource}. This post processor isn't
 * smart enough to figure that out for itself. To set the managed DataSources,
 * see {@link #setTargetDataSources(List)}. If no targeted is set, all
 * PoolDataSources are automatically managed.
 * </p>
 *
 */
public class PoolDataSourceBeanPostProcessor implements
    DestructionAwareBeanPostProcessor
{
  /**
   * Commons logging.
   */
  protected Log logger = LogFactory.getLog(getClass());

  private List<PoolDataSource> mTargetDataSources = new ArrayList<PoolDataSource>();

  /**
   * Runs as each bean is destroyed. Only PoolDataSource beans whose pool is both targeted and
   * registered with the JVM-wide manager get their pool stopped and destroyed.
   */
  public void postProcessBeforeDestruction(Object bean, String beanName)
      throws BeansException
  {
    if (PoolDataSource.class.isAssignableFrom(bean.getClass())) {
      try {
        UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl
            .getUniversalConnectionPoolManager();

        PoolDataSource ds = (PoolDataSource) bean;
        String poolName = ds.getConnectionPoolName();

        // isTargeted runs first, so a null pool name never reaches the manager lookup.
        if (isTargeted(poolName) && isManaged(mgr, poolName)) {
          logger.info("Stopping connection pool: " + "poolName=" + poolName
              + ", beanName=" + beanName);

          // The pool is stopped before the manager is asked to destroy it.
          mgr.stopConnectionPool(poolName);

          logger.info("Destroying connection pool: " + "poolName=" + poolName
              + ", beanName=" + beanName);

          mgr.destroyConnectionPool(poolName);
        }
      } catch (UniversalConnectionPoolException ex) {
        // Any UCP failure is rethrown as an unchecked Spring BeansException carrying the cause.
        throw new FatalBeanException("Unable to destroy UCP data source", ex);
      }
    }
  }

  private boolean isTargeted(String poolName) {
    if (poolName == null) {
      return false;
    }

    // An empty target list means every pool name is targeted.
    boolean targeted = mTargetDataSources.isEmpty();

    if (!targeted) {
      Iterator<PoolDataSource> iter = mTargetDataSources.iterator();
      while (iter.hasNext() && !targeted) {
        PoolDataSource ds = iter.next();
        // Targets match by pool name, not by data source instance.
        targeted = poolName.equals(ds.getConnectionPoolName());
      }
    }

    return targeted;
  }

  private boolean isManaged(UniversalConnectionPoolManager mgr, String poolName)
      throws UniversalConnectionPoolException
  {
    boolean isManaged = false;

    // Pools the manager does not know are skipped, so destroy is only called for registered names.
    String[] managedPoolNames = mgr.getConnectionPoolNames();
    for (String managedPoolName : managedPoolNames) {
      if (managedPoolName.equals(poolName)) {
        isManaged = true;
        break;
      }
    }

    return isManaged;
  }

  /**
   * Nothing to do at initialization; the bean passes through unchanged.
   */
  public Object postProcessAfterInitialization(Object bean, String beanName)
      throws BeansException
  {
    return bean;
  }

  public Object postProcessBeforeInitialization(Object bean, String beanName)
      throws BeansException
  {
    return bean;
  }

  /**
   * <p>
   * Gets the list of managed {@link PoolDataSource}s. If empty, all
   * {@link PoolDataSource}s detected by the JVM wide
   * {@link UniversalConnectionPoolManagerImpl} will be automatically
   * unregistered on shutdown.
   * </p>
   *
   */
  public List<PoolDataSource> getTargetDataSources() {
    return mTargetDataSources;
  }

  /**
   * <p>
   * Sets the list of managed {@link PoolDataSource}s. If empty, all
   * {@link PoolDataSource}s detected by the JVM wide
   * {@link UniversalConnectionPoolManagerImpl} will be automatically
   * unregistered on shutdown.
   * </p>
   *
   */
  public void setTargetDataSources(List<PoolDataSource> targetDataSources) {
    // The given list is kept, not copied, so later changes to it alter which pools are targeted.
    this.mTargetDataSources = targetDataSources;
  }
}
