// Stand-in for the maker's supervision library: a plain periodic status record of the service.
package fr.aquasys.daeau.supervision

import java.util.concurrent.{Executors, TimeUnit}

import fr.aquasys.rabbitmq.util.LogUtil

class SendStatus {
  def initCron(name: String): Unit = {
    val scheduler = Executors.newSingleThreadScheduledExecutor((r: Runnable) => {
      val thread = new Thread(r, s"status-$name"); thread.setDaemon(true); thread
    })
    scheduler.scheduleAtFixedRate(() => new LogUtil().info(s"$name service is up"), 0, 1, TimeUnit.MINUTES)
  }
}
