// Stand-in for the maker's RabbitMQ library: the job routing keys.
package fr.aquasys.rabbitmq.api.constant

object JobRouting {
  val JOB_EXECUTION_COMPLETE = "job.execution.complete"
}
