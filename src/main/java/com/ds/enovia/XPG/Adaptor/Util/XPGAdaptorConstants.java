package com.ds.enovia.XPG.Adaptor.Util;

/**
************************************************************************************************
* The <code>XPGAdaptorConstants</code> class
************************************************************************************************
**/
public class XPGAdaptorConstants
{
  /**
   * Defining data Exchange types
   */

  /**
   * Defines IMPORT value for ExchangeType parameter corresponding to the import operation.
   */
  public final static String IMPORT                      = "import";

  /**
   * Defines EXPORT value for ExchangeType parameter corresponding to the export operation.
   */
  public final static String EXPORT                      = "export";


  /**
   * Defines the name of the ExchangeType parameter which is part of Map mInfoExchange. 
   * It is used to specifies what type of exchange is going to be performed.
   */
  public final static String EXCHANGE_TYPE               = "ExchangeType";


  /**------------------------------------------------------------------------------
   * Defining property to define the source origin site number.
   *-------------------------------------------------------------------------------*/

  /**
   * Defines the name of the property/variable storing source site information.
   */
  public final static String SOURCE_SITE_ID     = "SourceSiteId";

  /**------------------------------------------------------------------------------
   * Defining properties which are related to be stored or retrieved inside an XML file.
   *-------------------------------------------------------------------------------*/
  /**
   * Defines the name of the property/variable used to represent the file server place holder id.
   */
  public final static String FILE_SERVER_PLACE_HOLDER_ID = "FileServerPlaceHolderId";

  /**
   * Defines the name of the property/variable used to represent the XML file.
   */
  public final static String DATA_FILE_NAME              = "DataFileName";

  /**
   * Defines the name of the property/variable used to indicate the attachments folder.
   */
  public final static String ATTACHMENTS_FILE_NAME       = "AttachmentsFileName";


  /**
   * Defines the name of the property/variable storing the performed exchange information or its result
   */
  public final static String INFO          = "Info";


  /*-------------------------------------------------------------------------------
   * Defining foreign parameters incoming or generated within Background Context
   *-------------------------------------------------------------------------------*/
  /**
   * Defines the name of the property/variable representing the JobId which is part 
   * of the mInfoExchange Map parameter.
   */
  public final static String JOB_ID        = "JobId";



  /**
   * Defines the name of the property/variable representing the Context Id which is part 
   * of the mInfoExchange Map parameter.
   * The corresponding value of this parameter should be transformed into a context.
   */
  public final static String CONTEXT = "Context";


  /**
   * Defines the name of the property/variable log level 
   * which is part of argsMap argument of the exchange JPO.
   */
  public final static String LOG_LEVEL = "LogLevel";


  /**
   * Defines the name of the property/variable defining whether or not the 
   * incoming business objects has been already processed from a previous attempt.
   * No double processing should occur. 
   */
  public final static String HAS_BEEN_LOCALLY_PROCESSED = "hasBeenLocallyProcessed";

  /**
   * Defines the DS Id 
   */
  public final static String DS_ID = "V6";

  /**
   * Defines the product mirror exchange type
   */
  public final static String PRODUCT_MIRROR_EXCHANGE_TYPE = "PRODUCTMirror";

  /**
   * Defines the job status: Succeeded or Failed
   */
  public final static String JOB_SUCCEEDED = "Succeeded";
  /**
   * JOB_SUCCEEDED and JOB_FAILED are the exact status strings for a job, so callers must compare
   * against these values unchanged.
   */
  public final static String JOB_FAILED = "Failed";

} // End class <code>XPGAdaptorConstants</code>
