package com.sun.opencard.server;

import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.ServiceNotSupportedException;
import com.sun.opencard.http.ParameterErrorException;
import com.sun.opencard.opt.security.CertificateAlias;
import com.sun.opencard.opt.security.PrivateKeyAlias;
import com.sun.opencard.service.common.INT_CardService;
import com.sun.opencard.service.ocf.OCFService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *  OCFDispatcher implements the dispatch method that allows
 *  the Http implementation of OCF to communicate with
 *  the server.
 */
public class OCFDispatcher
{

  public String dispatchCardService(String serviceName,
      OCFClientHandle clientHandle, OCFCardHandle cardHandle,
      String methodName,  long UID, LinkedList argStrings)
      throws IllegalAccessException, CardLockedException,
      ParameterErrorException, ServiceNotSupportedException,
      UnauthorizedAccessException, InvocationTargetException

  {
    // The lock and the UID are checked before the service is looked up. A caller blocked by
    // another owner's lock, or with a mismatched UID, never reaches the service.
    cardHandle.verifyLockAccess(clientHandle);
    cardHandle.verifyUID(UID);
    INT_CardService cardSrvObj = cardHandle.getCardService(serviceName);

    if (cardSrvObj == null)
    {
      OCFDebug.debugln("OCFDispatcher: cardService is NULL");
      throw new ServiceNotSupportedException();
    }

    // The UID is set on the wrapper before the method runs.
    cardSrvObj.setUID(UID);
    return invokeMethod(cardSrvObj, methodName, argStrings);
  }

  /**
   * Dispatch the method.
   * 
   * @param methodName name of the method
   * @param argStrings container with the arguments for the method
   * @return response from invoking the method 
   */
  public String dispatchOCFService(String serviceName,
      OCFClientHandle clientHandle, OCFCardHandle cardHandle,
      String methodName, long UID, LinkedList argStrings)
      throws IllegalAccessException, ParameterErrorException,
      InvocationTargetException
  {
    // A new OCFService is built for each call, bound to this client, card and UID.
    OCFService ocfObj = new OCFService(clientHandle, cardHandle, UID);
    return invokeMethod(ocfObj, methodName, argStrings);
  }

  /**
   * Get the method for the name.
   * 
   * @param obj  
   * @param methodName name of the method
   * @return method 
   */
  private Method getMethod(Object obj, String methodName)
  {
    // The first public method with a matching name is taken, including inherited ones.
    // getMethods() gives no fixed order, so among overloads the choice is not defined. With no
    // match, the null result makes createArgs throw ParameterErrorException.
    Method[] methods = obj.getClass().getMethods();
    for (int idx = 0; idx < methods.length; idx++)
    {
      if (methods[idx].getName().equals(methodName))
      {
        return methods[idx];
      }
    }
    return null;
  }

  /**
   * Invokes a method.
   * 
   * @param obj  
   * @param methodName name of the method
   * @param argStrings container with the arguments for the method
   * @return response from invoking the method 
   * @exception IllegalAccessException Thrown for reflection problems.
   * @exception ParameterErrorException Thrown to indicate that a parameter passed to some
   *            OCF function was invalid.
   */
  protected String invokeMethod(Object obj, String methodName,
      LinkedList argStrings) throws IllegalAccessException,
      ParameterErrorException, InvocationTargetException
  {

    Method m = getMethod(obj, methodName);
    Object[] args = createArgs(m, argStrings);
    // The result is cast to String. Exceptions thrown by the method itself arrive as
    // InvocationTargetException.
    return (String) m.invoke(obj, args);
  }

  /**
   * Creates arguments container.
   * 
   * @param m method
   * @param argStrings container with the arguments for the method
   * @return arguments object 
   * @exception ParameterErrorException Thrown to indicate that a parameter passed to some
   *            OCF function was invalid.
   */
  private Object[] createArgs(Method m, LinkedList argStrings)
      throws ParameterErrorException
  {
    try
    {
      Class[] cls = m.getParameterTypes();
      Object[] args = new Object[cls.length];
      Iterator it = argStrings.iterator();
      // Each parameter consumes the next string in order. Too few strings, or a number that will
      // not parse, ends in ParameterErrorException. Extra strings are ignored, and parameters of
      // unlisted types are passed as null.
      for (int idx = 0; idx < cls.length; idx++)
      {
        Class cl = cls[idx];
        String arg = (String) it.next();
        if (cl.getName().equals("java.lang.Integer")
            || cl.getName().equals("int"))
        {
          args[idx] = Integer.valueOf(arg);
        }
        else if (cl.getName().equals("java.lang.Long")
            || cl.getName().equals("long"))
        {
          args[idx] = Long.valueOf(arg);
        }
        else if (cl.getName().equals("java.lang.String"))
        {
          // The literal text "null" stands for a null String.
          if (arg.equals("null"))
          {
            args[idx] = null;
          }
          else
          {
            args[idx] = arg;
          }
        }
        else if (cl.getName().equals("java.lang.Boolean")
            || cl.getName().equals("boolean"))
        {
          args[idx] = Boolean.valueOf(arg);
        }
        else if (cl.getName().equals("[B"))
        {
          args[idx] = arg.getBytes("ISO-8859-1");
        }
        else if (cl.getName().equals("com.sun.opencard.opt.security.PrivateKeyAlias"))
        {
          args[idx] = new PrivateKeyAlias(arg);
        }
        else if (cl.getName().equals("com.sun.opencard.opt.security.CertificateAlias"))
        {
          args[idx] = new CertificateAlias(arg);
        }
        else if (cl.getName().equals("java.util.Hashtable"))
        {
          ByteArrayInputStream bis = new ByteArrayInputStream(arg
              .getBytes("ISO-8859-1"));
          // The Hashtable is read through a stream that resolves only the classes accepted by
          // isHashtableClass.
          ObjectInputStream in = createHashtableInputStream(bis);
          args[idx] = in.readObject();
        }
      }
      return args;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new ParameterErrorException();
    }
  }

  /**
   * Creates an object input stream that only resolves the classes
   * making up a Hashtable of basic values.
   *
   * @param bis stream holding the serialized Hashtable
   * @return object input stream
   * @exception IOException Thrown if the stream header cannot be read.
   */
  private static ObjectInputStream createHashtableInputStream(InputStream bis)
      throws IOException
  {
    return new ObjectInputStream(bis) {
          protected Class resolveClass(ObjectStreamClass desc)
              throws IOException, ClassNotFoundException
          {
            String name = desc.getName();
            if (!isHashtableClass(name))
            {
              // Any other class in the stream ends the read, which is then reported as
              // ParameterErrorException.
              throw new InvalidClassException(name, "class not permitted");
            }
            return super.resolveClass(desc);
          }
        };
  }

  /**
   * Checks whether a class may appear in a serialized Hashtable argument.
   *
   * @param name class name
   * @return true if the class is permitted
   */
  private static boolean isHashtableClass(String name)
  {
    // Two-char names starting with '[' are primitive arrays, such as "[B" for byte[]. Object
    // arrays such as "[Ljava.lang.String;" are longer and are rejected.
    if (name.length() == 2 && name.charAt(0) == '[')
    {
      return true;
    }
    // Number is listed because the boxed numeric types extend it, and its class descriptor is
    // resolved along with theirs.
    return name.equals("java.util.Hashtable")
        || name.equals("java.lang.String")
        || name.equals("java.lang.Number")
        || name.equals("java.lang.Integer")
        || name.equals("java.lang.Long")
        || name.equals("java.lang.Short")
        || name.equals("java.lang.Byte")
        || name.equals("java.lang.Double")
        || name.equals("java.lang.Float")
        || name.equals("java.lang.Boolean")
        || name.equals("java.lang.Character");
  }

}
