// Stand-in for the Shopify Mobile Buy SDK 3.x (com.shopify.mobilebuysdk:buy3, not served by any registry): the part of
// the generated Storefront schema the app uses. Queries are built as a tree of field selections (with arguments);
// answers are objects of the types below holding only the selected fields (plus id on nodes).
package com.shopify.buy3;

import com.shopify.graphql.support.ID;
import com.shopify.graphql.support.Input;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Storefront {
    private Storefront() { }

    public interface Definition<Q> {
        void define(Q query);
    }

    public static QueryRootQuery query(Definition<QueryRootQuery> definition) {
        QueryRootQuery query = new QueryRootQuery();
        definition.define(query);
        return query;
    }

    public static MutationQuery mutation(Definition<MutationQuery> definition) {
        MutationQuery query = new MutationQuery();
        definition.define(query);
        return query;
    }

    // ---- query side -------------------------------------------------------------------------------------------

    /** The fields selected on one object; a field with an object value holds the selection made on that object. */
    public static class Selection {
        final String field;
        final Map<String, Object> args = new LinkedHashMap<>();
        final List<Selection> children = new ArrayList<>();

        Selection(String field) {
            this.field = field;
        }

        private Selection add(String field, Definition<Selection> definition, Object... keyValues) {
            Map<String, Object> args = new LinkedHashMap<>();
            for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
            return add(field, definition, args);
        }

        private Selection addWithArguments(String field, Definition<Arguments> arguments, Definition<Selection> definition) {
            Arguments args = new Arguments();
            arguments.define(args);
            return add(field, definition, args.values);
        }

        private Selection add(String field, Definition<Selection> definition, Map<String, Object> args) {
            Selection child = new Selection(field);
            child.args.putAll(args);
            if (definition != null) definition.define(child);
            children.add(child);
            return this;
        }

        public Selection id() { return add("id", null); }
        public Selection title() { return add("title", null); }
        public Selection description() { return add("description", null); }
        public Selection descriptionHtml() { return add("descriptionHtml", null); }
        public Selection src() { return add("src", null); }
        public Selection price() { return add("price", null); }
        public Selection availableForSale() { return add("availableForSale", null); }
        public Selection webUrl() { return add("webUrl", null); }
        public Selection subtotalPrice() { return add("subtotalPrice", null); }
        public Selection orderNumber() { return add("orderNumber", null); }
        public Selection totalPrice() { return add("totalPrice", null); }
        public Selection email() { return add("email", null); }
        public Selection displayName() { return add("displayName", null); }
        public Selection firstName() { return add("firstName", null); }
        public Selection lastName() { return add("lastName", null); }
        public Selection accessToken() { return add("accessToken", null); }
        public Selection expiresAt() { return add("expiresAt", null); }
        public Selection deletedAccessToken() { return add("deletedAccessToken", null); }
        public Selection field() { return add("field", null); }
        public Selection message() { return add("message", null); }

        public Selection shop(Definition<Selection> d) { return add("shop", d); }
        public Selection node(Definition<Selection> d) { return add("node", d); }
        public Selection node(ID id, Definition<Selection> d) { return add("node", d, "id", id); }
        public Selection onCollection(Definition<Selection> d) { return add("onCollection", d); }
        public Selection onCheckout(Definition<Selection> d) { return add("onCheckout", d); }
        public Selection edges(Definition<Selection> d) { return add("edges", d); }
        public Selection collections(Definition<Arguments> a, Definition<Selection> d) { return addWithArguments("collections", a, d); }
        public Selection products(Definition<Arguments> a, Definition<Selection> d) { return addWithArguments("products", a, d); }
        public Selection variants(Definition<Arguments> a, Definition<Selection> d) { return addWithArguments("variants", a, d); }
        public Selection images(Definition<Arguments> a, Definition<Selection> d) { return addWithArguments("images", a, d); }
        public Selection image(Definition<Selection> d) { return add("image", d); }
        public Selection order(Definition<Selection> d) { return add("order", d); }
        public Selection checkout(Definition<Selection> d) { return add("checkout", d); }
        public Selection customer(Definition<Selection> d) { return add("customer", d); }
        public Selection customer(String customerAccessToken, Definition<Selection> d) { return add("customer", d, "customerAccessToken", customerAccessToken); }
        public Selection customerAccessToken(Definition<Selection> d) { return add("customerAccessToken", d); }
        public Selection userErrors(Definition<Selection> d) { return add("userErrors", d); }

        public Selection customerCreate(CustomerCreateInput input, Definition<Selection> d) { return add("customerCreate", d, "input", input); }
        public Selection customerAccessTokenCreate(CustomerAccessTokenCreateInput input, Definition<Selection> d) { return add("customerAccessTokenCreate", d, "input", input); }
        public Selection customerAccessTokenRenew(String customerAccessToken, Definition<Selection> d) { return add("customerAccessTokenRenew", d, "customerAccessToken", customerAccessToken); }
        public Selection customerAccessTokenDelete(String customerAccessToken, Definition<Selection> d) { return add("customerAccessTokenDelete", d, "customerAccessToken", customerAccessToken); }
        public Selection customerRecover(String email, Definition<Selection> d) { return add("customerRecover", d, "email", email); }
        public Selection checkoutCreate(CheckoutCreateInput input, Definition<Selection> d) { return add("checkoutCreate", d, "input", input); }
        public Selection checkoutCustomerAssociate(ID checkoutId, String customerAccessToken, Definition<Selection> d) {
            return add("checkoutCustomerAssociate", d, "checkoutId", checkoutId, "customerAccessToken", customerAccessToken);
        }
        public Selection checkoutDiscountCodeApply(String discountCode, ID checkoutId, Definition<Selection> d) {
            return add("checkoutDiscountCodeApply", d, "discountCode", discountCode, "checkoutId", checkoutId);
        }
    }

    public static final class QueryRootQuery extends Selection {
        QueryRootQuery() { super("query"); }
    }

    public static final class MutationQuery extends Selection {
        MutationQuery() { super("mutation"); }
    }

    public static final class Arguments {
        final Map<String, Object> values = new LinkedHashMap<>();

        public Arguments first(int first) { values.put("first", first); return this; }
        public Arguments sortKey(CollectionSortKeys sortKey) { values.put("sortKey", sortKey); return this; }
    }

    /**
     * Only TITLE is offered here, and ShopBackend sorts by the lowercased key as a field name. The
     * Storefront API's CollectionSortKeys also has ID, RELEVANCE and UPDATED_AT.
     */
    public enum CollectionSortKeys { TITLE }

    public static class CheckoutLineItemInput {
        final int quantity;
        final ID variantId;

        public CheckoutLineItemInput(int quantity, ID variantId) {
            this.quantity = quantity;
            this.variantId = variantId;
        }
    }

    public static class CheckoutCreateInput {
        Input<List<CheckoutLineItemInput>> lineItems = Input.undefined();

        public CheckoutCreateInput setLineItemsInput(Input<List<CheckoutLineItemInput>> lineItems) {
            this.lineItems = lineItems;
            return this;
        }
    }

    public static class CustomerCreateInput {
        final String email, password;
        String firstName, lastName;
        /**
         * Stored by setAcceptsMarketing but never read by ShopBackend, so unlike the Storefront
         * API the customer's marketing choice is not recorded.
         */
        Boolean acceptsMarketing;

        public CustomerCreateInput(String email, String password) {
            this.email = email;
            this.password = password;
        }

        public CustomerCreateInput setFirstName(String firstName) { this.firstName = firstName; return this; }
        public CustomerCreateInput setLastName(String lastName) { this.lastName = lastName; return this; }
        public CustomerCreateInput setAcceptsMarketing(Boolean acceptsMarketing) { this.acceptsMarketing = acceptsMarketing; return this; }
    }

    public static class CustomerAccessTokenCreateInput {
        final String email, password;

        public CustomerAccessTokenCreateInput(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    // ---- answer side: public fields are the schema fields ----------------------------------------------------

    public static class QueryRoot {
        /**
         * Answers here are read through public fields, with getNode as the only getter. The SDK's
         * generated response classes are read through getters such as getShop and getCustomer.
         */
        public com.shopify.graphql.support.Node node;
        public Shop shop;
        public Customer customer;

        public com.shopify.graphql.support.Node getNode() { return node; }
    }

    public static class Mutation {
        public Payload customerCreate, customerAccessTokenCreate, customerAccessTokenRenew, customerAccessTokenDelete, customerRecover;
        public Payload checkoutCreate, checkoutCustomerAssociate, checkoutDiscountCodeApply;

        public Payload getCheckoutCreate() { return checkoutCreate; }
        public Payload getCheckoutCustomerAssociate() { return checkoutCustomerAssociate; }
    }

    /** The result of a mutation: what it made or changed, and the user errors that stopped it. */
    public static class Payload {
        public Checkout checkout;
        public Customer customer;
        public CustomerAccessToken customerAccessToken;
        public String deletedAccessToken;
        public List<UserError> userErrors = new ArrayList<>();

        public Checkout getCheckout() { return checkout; }
        public List<UserError> getUserErrors() { return userErrors; }
    }

    public static class UserError {
        public List<String> field;
        public String message;

        public String getMessage() { return message; }
    }

    public static class Shop {
        public Connection<Collection> collections;
    }

    public static class Connection<T> {
        public List<Edge<T>> edges = new ArrayList<>();
    }

    public static class Edge<T> {
        public T node;
    }

    public static class Image {
        public String src;
    }

    public static class Collection implements com.shopify.graphql.support.Node {
        public ID id;
        public String title;
        public Image image;
        public Connection<Product> products;

        @Override public String getGraphQlTypeName() { return "Collection"; }
        @Override public ID getId() { return id; }
    }

    public static class Product implements com.shopify.graphql.support.Node {
        public ID id;
        public String title, description, descriptionHtml;
        public Connection<Image> images;
        public Connection<ProductVariant> variants;

        @Override public String getGraphQlTypeName() { return "Product"; }
        @Override public ID getId() { return id; }
    }

    public static class ProductVariant implements com.shopify.graphql.support.Node {
        public ID id;
        public String title;
        public BigDecimal price;
        public Boolean availableForSale;
        public Image image;
        public Product product;
        int quantityAvailable;

        @Override public String getGraphQlTypeName() { return "ProductVariant"; }
        @Override public ID getId() { return id; }
    }

    public static class Checkout implements com.shopify.graphql.support.Node {
        public ID id;
        public String webUrl;
        public BigDecimal subtotalPrice;
        public Order order;
        List<CheckoutLineItemInput> lineItems;
        String discountCode;
        Customer customer;

        @Override public String getGraphQlTypeName() { return "Checkout"; }
        @Override public ID getId() { return id; }
    }

    public static class Order {
        public Integer orderNumber;
        public BigDecimal totalPrice;
    }

    public static class Customer {
        public ID id;
        public String email, displayName, firstName, lastName;
        String password;
    }

    public static class CustomerAccessToken {
        public String accessToken;
        public String expiresAt;
    }
}
