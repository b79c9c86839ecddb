// Part of the Shopify Mobile Buy SDK 3.x stand-in (buy3, not served by any registry): the in-memory shop that answers
// GraphClient. It holds a small catalogue, customers, access tokens and checkouts. A checkout's web URL points at this
// machine and no payment is ever taken, so a checkout never gets an order.
package com.shopify.buy3;

import android.util.Base64;

import com.shopify.buy3.Storefront.Checkout;
import com.shopify.buy3.Storefront.CheckoutLineItemInput;
import com.shopify.buy3.Storefront.Collection;
import com.shopify.buy3.Storefront.Connection;
import com.shopify.buy3.Storefront.Customer;
import com.shopify.buy3.Storefront.Edge;
import com.shopify.buy3.Storefront.Payload;
import com.shopify.buy3.Storefront.Product;
import com.shopify.buy3.Storefront.ProductVariant;
import com.shopify.buy3.Storefront.Selection;
import com.shopify.graphql.support.Error;
import com.shopify.graphql.support.ID;
import com.shopify.graphql.support.Node;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class ShopBackend {
    private static final Map<String, ShopBackend> SHOPS = new HashMap<>();
    /**
     * The only discount code this shop knows takes 10% off the subtotal, while a real shop's codes
     * are whatever its owner has set up; for example, a 199.99 checkout becomes 179.99 (199.99 −
     * 19.999 = 179.991, rounded HALF_UP to two places in updateSubtotal).
     */
    private static final Map<String, BigDecimal> DISCOUNTS = Collections.singletonMap("WELCOME10", new BigDecimal("0.10"));
    private static final long TOKEN_LIFETIME_MS = 30L * 24 * 3600 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final List<Collection> collections = new ArrayList<>();
    private final Map<String, Customer> customersByEmail = new HashMap<>();
    private final Map<String, Customer> customersByToken = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private int nextId = 1000;

    static synchronized ShopBackend forShop(String shopDomain) {
        ShopBackend shop = SHOPS.get(shopDomain);
        if (shop == null) SHOPS.put(shopDomain, shop = new ShopBackend(shopDomain));
        return shop;
    }

    private ShopBackend(String shopDomain) {
        Collection panels = collection("Panels");
        product(panels, "Panel Starter Kit", "Nine panels, a controller and a power supply.", variant("Default Title", "199.99", 25));
        product(panels, "Panel Expansion Pack", "More panels for an existing layout.",
                variant("3 Panels", "59.99", 40), variant("9 Panels", "159.99", 0));
        Collection accessories = collection("Accessories");
        product(accessories, "Mounting Kit", "Mounting tape and linkers.", variant("Default Title", "14.99", 100));
        product(accessories, "Power Supply", "A spare power supply.", variant("Default Title", "29.99", 3));
        // The smarter kits a planned layout is bought as, under the collection and variant ids the app keeps for them
        // for this store (kits.tsv beside this file)
        Map<String, Collection> kits = new HashMap<>();
        Map<String, List<ProductVariant>> variants = new LinkedHashMap<>();
        Map<String, String[]> products = new HashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/lib/java/com/shopify/buy3/kits.tsv"))) {
                String[] f = line.split("\t");
                if (line.startsWith("#") || f.length < 9 || !f[0].equals(shopDomain)) continue;
                if (!kits.containsKey(f[2])) kits.put(f[2], collection(f[1], Long.parseLong(f[2])));
                // the lines of one product are its variants
                String key = f[2] + "\t" + f[3];
                products.put(key, f);
                variants.computeIfAbsent(key, k -> new ArrayList<>()).add(variant(f[5], f[6], Integer.parseInt(f[7]), Long.parseLong(f[8])));
            }
            for (Map.Entry<String, List<ProductVariant>> e : variants.entrySet()) {
                String[] f = products.get(e.getKey());
                product(kits.get(f[2]), f[3], f[4], e.getValue().toArray(new ProductVariant[0]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Answers each root field of the query into data's field of the same name, keeping only the selected fields. */
    synchronized <R> GraphResponse<R> execute(Selection root, R data) throws ReflectiveOperationException {
        List<Error> errors = new ArrayList<>();
        for (Selection selection : root.children) {
            // A root field that data's class has no public field for ends the whole call with
            // NoSuchFieldException. The Storefront API would instead report an unknown field as an
            // entry in the response's errors.
            Field field = data.getClass().getField(selection.field);
            try {
                field.set(data, project(resolve(selection.field, selection.args), selection));
            } catch (IllegalArgumentException e) {
                errors.add(new Error(e.getMessage()));
            }
        }
        return new GraphResponse<>(data, errors);
    }

    private Object resolve(String field, Map<String, Object> args) {
        switch (field) {
            case "node": return nodes.get(String.valueOf(required(args, "id")));
            case "shop": {
                Storefront.Shop shop = new Storefront.Shop();
                shop.collections = connection(collections);
                return shop;
            }
            case "customer": return customerFor((String) args.get("customerAccessToken"));
            case "customerCreate": return customerCreate((Storefront.CustomerCreateInput) required(args, "input"));
            case "customerAccessTokenCreate": return customerAccessTokenCreate((Storefront.CustomerAccessTokenCreateInput) required(args, "input"));
            case "customerAccessTokenRenew": return customerAccessTokenRenew((String) args.get("customerAccessToken"));
            case "customerAccessTokenDelete": return customerAccessTokenDelete((String) args.get("customerAccessToken"));
            case "customerRecover": return customerRecover((String) required(args, "email"));
            case "checkoutCreate": return checkoutCreate((Storefront.CheckoutCreateInput) required(args, "input"));
            case "checkoutCustomerAssociate": return checkoutCustomerAssociate((ID) required(args, "checkoutId"), (String) args.get("customerAccessToken"));
            case "checkoutDiscountCodeApply": return checkoutDiscountCodeApply((String) required(args, "discountCode"), (ID) required(args, "checkoutId"));
            default: throw new IllegalArgumentException("Field '" + field + "' doesn't exist");
        }
    }

    // ---- customers ---------------------------------------------------------------------------------------------

    private Payload customerCreate(Storefront.CustomerCreateInput input) {
        Payload payload = new Payload();
        String email = input.email == null ? "" : input.email.trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) userError(payload, "Email is invalid", "input", "email");
        else if (customersByEmail.containsKey(email)) userError(payload, "Email has already been taken", "input", "email");
        if (input.password == null || input.password.length() < 5) {
            userError(payload, "Password is too short (minimum is 5 characters)", "input", "password");
        }
        if (!payload.userErrors.isEmpty()) return payload;
        Customer customer = new Customer();
        customer.id = gid("Customer", nextId++);
        customer.email = email;
        customer.password = input.password;
        customer.firstName = input.firstName;
        customer.lastName = input.lastName;
        String name = ((input.firstName == null ? "" : input.firstName) + " " + (input.lastName == null ? "" : input.lastName)).trim();
        customer.displayName = name.isEmpty() ? email : name;
        customersByEmail.put(email, customer);
        payload.customer = customer;
        return payload;
    }

    private Payload customerAccessTokenCreate(Storefront.CustomerAccessTokenCreateInput input) {
        Payload payload = new Payload();
        Customer customer = input.email == null ? null : customersByEmail.get(input.email.trim().toLowerCase(Locale.ROOT));
        if (customer == null || !customer.password.equals(input.password)) {
            userError(payload, "Unidentified customer", "input");
            return payload;
        }
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        customersByToken.put(token.toString(), customer);
        payload.customerAccessToken = accessToken(token.toString());
        return payload;
    }

    private Payload customerAccessTokenRenew(String token) {
        Payload payload = new Payload();
        if (customerFor(token) == null) userError(payload, "Access token does not exist", "customerAccessToken");
        else payload.customerAccessToken = accessToken(token);
        return payload;
    }

    private Payload customerAccessTokenDelete(String token) {
        Payload payload = new Payload();
        if (customerFor(token) == null) {
            userError(payload, "Access token does not exist", "customerAccessToken");
        } else {
            customersByToken.remove(token);
            tokenExpiry.remove(token);
            payload.deletedAccessToken = token;
        }
        return payload;
    }

    /** Nothing here sends mail: a known address is accepted, an unknown one is an error. */
    private Payload customerRecover(String email) {
        Payload payload = new Payload();
        if (!customersByEmail.containsKey(email.trim().toLowerCase(Locale.ROOT))) userError(payload, "Could not find customer", "email");
        return payload;
    }

    private Customer customerFor(String token) {
        Long expiry = token == null ? null : tokenExpiry.get(token);
        return expiry != null && expiry > System.currentTimeMillis() ? customersByToken.get(token) : null;
    }

    private Storefront.CustomerAccessToken accessToken(String token) {
        long expiry = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        tokenExpiry.put(token, expiry);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Storefront.CustomerAccessToken accessToken = new Storefront.CustomerAccessToken();
        accessToken.accessToken = token;
        accessToken.expiresAt = format.format(new Date(expiry));
        return accessToken;
    }

    // ---- checkouts ---------------------------------------------------------------------------------------------

    private Payload checkoutCreate(Storefront.CheckoutCreateInput input) {
        Payload payload = new Payload();
        List<CheckoutLineItemInput> lines = input.lineItems.getValue() == null ? Collections.emptyList() : input.lineItems.getValue();
        for (int i = 0; i < lines.size(); i++) {
            Node node = lines.get(i).variantId == null ? null : nodes.get(lines.get(i).variantId.toString());
            if (!(node instanceof ProductVariant)) {
                userError(payload, "Variant is invalid", "input", "lineItems", String.valueOf(i), "variantId");
            } else if (lines.get(i).quantity > ((ProductVariant) node).quantityAvailable) {
                userError(payload, "Only " + ((ProductVariant) node).quantityAvailable + " items left in stock", "input", "lineItems", String.valueOf(i), "quantity");
            }
        }
        if (!payload.userErrors.isEmpty()) return payload;
        Checkout checkout = new Checkout();
        int number = nextId++;
        checkout.id = gid("Checkout", number);
        checkout.webUrl = "http://localhost/checkouts/" + number;
        checkout.lineItems = new ArrayList<>(lines);
        updateSubtotal(checkout);
        nodes.put(checkout.id.toString(), checkout);
        payload.checkout = checkout;
        return payload;
    }

    private Payload checkoutDiscountCodeApply(String code, ID checkoutId) {
        Payload payload = new Payload();
        Node node = nodes.get(checkoutId.toString());
        if (!(node instanceof Checkout)) {
            userError(payload, "Checkout does not exist", "checkoutId");
        } else if (!DISCOUNTS.containsKey(code.trim().toUpperCase(Locale.ROOT))) {
            userError(payload, "Discount code Unable to find a valid discount matching the code entered", "discountCode");
        } else {
            ((Checkout) node).discountCode = code.trim().toUpperCase(Locale.ROOT);
            updateSubtotal((Checkout) node);
            payload.checkout = (Checkout) node;
        }
        return payload;
    }

    private Payload checkoutCustomerAssociate(ID checkoutId, String token) {
        Payload payload = new Payload();
        Node node = nodes.get(checkoutId.toString());
        Customer customer = customerFor(token);
        if (!(node instanceof Checkout)) userError(payload, "Checkout does not exist", "checkoutId");
        else if (customer == null) userError(payload, "Customer access token is invalid", "customerAccessToken");
        else {
            ((Checkout) node).customer = customer;
            payload.checkout = (Checkout) node;
            payload.customer = customer;
        }
        return payload;
    }

    private void updateSubtotal(Checkout checkout) {
        BigDecimal total = BigDecimal.ZERO;
        for (CheckoutLineItemInput line : checkout.lineItems) {
            total = total.add(((ProductVariant) nodes.get(line.variantId.toString())).price.multiply(BigDecimal.valueOf(line.quantity)));
        }
        if (checkout.discountCode != null) total = total.subtract(total.multiply(DISCOUNTS.get(checkout.discountCode)));
        checkout.subtotalPrice = total.setScale(2, RoundingMode.HALF_UP);
    }

    // ---- catalogue -----------------------------------------------------------------------------------------------

    private Collection collection(String title) {
        return collection(title, nextId++);
    }

    private Collection collection(String title, long id) {
        Collection collection = new Collection();
        collection.id = gid("Collection", id);
        collection.title = title;
        collection.image = image(title);
        collection.products = new Connection<>();
        collections.add(collection);
        nodes.put(collection.id.toString(), collection);
        return collection;
    }

    private void product(Collection collection, String title, String description, ProductVariant... variants) {
        Product product = new Product();
        product.id = gid("Product", nextId++);
        product.title = title;
        product.description = description;
        product.descriptionHtml = "<p>" + description + "</p>";
        product.images = connection(Collections.singletonList(image(title)));
        product.variants = connection(Arrays.asList(variants));
        for (ProductVariant variant : variants) variant.product = product;
        collection.products.edges.addAll(connection(Collections.singletonList(product)).edges);
        nodes.put(product.id.toString(), product);
    }

    private ProductVariant variant(String title, String price, int quantityAvailable) {
        return variant(title, price, quantityAvailable, nextId++);
    }

    private ProductVariant variant(String title, String price, int quantityAvailable, long id) {
        ProductVariant variant = new ProductVariant();
        variant.id = gid("ProductVariant", id);
        variant.title = title;
        variant.price = new BigDecimal(price);
        variant.quantityAvailable = quantityAvailable;
        variant.availableForSale = quantityAvailable > 0;
        nodes.put(variant.id.toString(), variant);
        return variant;
    }

    private static Storefront.Image image(String title) {
        Storefront.Image image = new Storefront.Image();
        image.src = "http://localhost/images/" + title.toLowerCase(Locale.ROOT).replace(' ', '-') + ".png";
        return image;
    }

    private static ID gid(String type, long number) {
        return new ID(Base64.encodeToString(("gid://shopify/" + type + "/" + number).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    private static <T> Connection<T> connection(List<T> items) {
        Connection<T> connection = new Connection<>();
        for (T item : items) {
            Edge<T> edge = new Edge<>();
            edge.node = item;
            connection.edges.add(edge);
        }
        return connection;
    }

    private static void userError(Payload payload, String message, String... field) {
        Storefront.UserError error = new Storefront.UserError();
        error.field = Arrays.asList(field);
        error.message = message;
        payload.userErrors.add(error);
    }

    private static Object required(Map<String, Object> args, String name) {
        Object value = args.get(name);
        if (value == null) throw new IllegalArgumentException("Variable " + name + " of type required was provided invalid value");
        return value;
    }

    // ---- projection: copies of the answer objects holding only the selected fields -----------------------------

    private static Object project(Object source, Selection selection) {
        if (source == null || selection.children.isEmpty()) return source;
        try {
            if (source instanceof List) {
                List<Object> items = new ArrayList<>();
                for (Object item : (List<?>) source) items.add(project(item, selection));
                return items;
            }
            if (source instanceof Connection) source = slice((Connection<?>) source, selection.args);
            Object target = source.getClass().getConstructor().newInstance();
            if (source instanceof Node) target.getClass().getField("id").set(target, ((Node) source).getId());
            select(source, target, selection);
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e.toString(), e);
        }
    }

    private static void select(Object source, Object target, Selection selection) throws ReflectiveOperationException {
        for (Selection child : selection.children) {
            if (child.field.matches("on[A-Z].*")) {
                if (source.getClass().getSimpleName().equals(child.field.substring(2))) select(source, target, child);
                continue;
            }
            Field field;
            try {
                field = source.getClass().getField(child.field);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException("Field '" + child.field + "' doesn't exist on type '" + source.getClass().getSimpleName() + "'");
            }
            field.set(target, project(field.get(source), child));
        }
    }

    /** The edges a connection argument list asks for: sorted by sortKey, then the first `first` of them. */
    private static <T> Connection<T> slice(Connection<T> source, Map<String, Object> args) throws ReflectiveOperationException {
        List<Edge<T>> edges = new ArrayList<>(source.edges);
        if (args.get("sortKey") != null) {
            String key = args.get("sortKey").toString().toLowerCase(Locale.ROOT);
            Map<Edge<T>, String> sortValues = new HashMap<>();
            for (Edge<T> edge : edges) sortValues.put(edge, String.valueOf(edge.node.getClass().getField(key).get(edge.node)));
            edges.sort((a, b) -> sortValues.get(a).compareTo(sortValues.get(b)));
        }
        Integer first = (Integer) args.get("first");
        Connection<T> sliced = new Connection<>();
        // With no first argument every edge is returned, whereas the Storefront API rejects a
        // connection asked for with neither first nor last.
        sliced.edges.addAll(first != null && first < edges.size() ? edges.subList(0, first) : edges);
        return sliced;
    }
}
