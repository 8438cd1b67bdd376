package util.database

/**
 * Abstract Persistence Layer for Play anorm default module based data access
 * It provides primarily methods to ease the creation of data acess objects.
 */
import anorm._

object AbstractDao {
  
/**
 * Insert statement builder with parameter binding 
 */
  def insert(table: String, fields: Seq[String])={
     // Placeholders take the field names, so bind values by field name. For example, ("t",
     // Seq("a","b")) gives INSERT INTO t(a,b) VALUES({a},{b}).
     SQL( "INSERT INTO " + table + "(" + fields.mkString(",") + ") VALUES(" + fields.map("{" + _ + "}").mkString(",") +")")
   }
  
  /**
 * Update statement builder with parameter binding 
 */
  def update(table: String, fields: Seq[String], conditions: String*)={
     // Each condition becomes an equality test with a placeholder of the same name, so a condition
     // equal to a field name shares that field's value.
     SQL( "UPDATE " + table + " SET " + fields.map(field => field + "={" + field +"}" ).mkString(",") 
         + " WHERE " + conditions.map(condition => condition + "={" + condition +"}" ).mkString(" and ")) 
   }

/**
  * Insert statement with parameter placeholders, as a plain string
  */
  def getStringInsert(table: String, fields: Seq[String]):String={
    "INSERT INTO " + table + "(" + fields.mkString(",") + ") VALUES(" + fields.map("{" + _ + "}").mkString(",") +")"
  }
}
